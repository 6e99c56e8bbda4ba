package com.velveria.pclinklibrary.meter.record;

/** Stand-in for the PCLink meter library's base of every record a meter returns. */
public abstract class AbstractRecord {
}
