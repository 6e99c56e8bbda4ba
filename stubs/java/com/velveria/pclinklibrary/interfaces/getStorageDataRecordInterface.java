package com.velveria.pclinklibrary.interfaces;

/** Stand-in for the PCLink meter library's storage callback handed to the KNV scale; the callers call no member of it. */
public interface getStorageDataRecordInterface {
}
