package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;

import java.util.List;

/** Stand-in for the PCLink meter library's count of stored records and index of the newest one. */
public class StorageNumberAndNewestIndexRecord extends AbstractRecord {
	private final int storageNumber, newestIndex;

	public StorageNumberAndNewestIndexRecord(List<int[]> bytes, User user, int storageNumber, int newestIndex) {
		this.storageNumber = storageNumber;
		this.newestIndex = newestIndex;
	}

	public int getStorageNumber() {
		return storageNumber;
	}

	public int getNewestIndex() {
		return newestIndex;
	}
}
