/*
 * Inflates the parameters layout through view binding and shows it as the content view, with no
 * further behavior.
 */
package com.example.palmaardemo

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.example.palmaardemo.databinding.ActivityParametersBinding

class ParametersActivity : AppCompatActivity() {

    lateinit var binding: ActivityParametersBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityParametersBinding.inflate(layoutInflater)
        setContentView(binding.root)

    }

}
