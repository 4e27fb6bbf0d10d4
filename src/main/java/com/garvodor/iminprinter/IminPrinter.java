package com.garvodor.iminprinter;

import com.example.palmaardemo.PalmAar960;

/** The printer plugin's echo logic, which is the palm plugin's template logic. */
public class IminPrinter extends PalmAar960 {
}
