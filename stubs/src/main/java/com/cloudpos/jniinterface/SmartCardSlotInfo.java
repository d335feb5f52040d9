/*
 * Plain stand-in for the slot information the terminal's contact card reader driver fills in at
 * power-on, written for this project. The project reads nothing from it.
 */
package com.cloudpos.jniinterface;

/**
 * An empty type with no fields or methods.
 */
public class SmartCardSlotInfo {
}
