package com.lanvivia.checkinpalm960;

import android.os.Bundle;

import com.example.palmaardemo.PalmAar960Plugin;
import com.garvodor.iminprinter.IminPrinterPlugin;
import com.getcapacitor.BridgeActivity;

/** The Capacitor app's start: registers this app's plugins with the bridge. */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(PalmAar960Plugin.class);
        registerPlugin(IminPrinterPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
