/*
 * Stand-in for the label printer maker's SDK (com.gprinter): the printer's command language.
 */
package com.gprinter.utils;

public enum Command {
    TSC
}
