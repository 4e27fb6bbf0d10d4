package com.example.palmaardemo.db

/** One enrolled palm: the user's name and the palm's feature. */
class User(val name: String, val feature: ByteArray)
