package com.altario.access.webservice.s2g.callback;

import com.altario.CircularData.s2g.data.Address;
import com.altario.CircularData.s2g.data.AddressBook;

/**
 Delegate for the user service requests (address book, store group)
 */
public interface UserDelegate {

	public void onAddressBookResponse(AddressBook addressBook, int errorCode);

	public void onAddressResponse(Address address, int errorCode);

	/** A status-only result (204 on success). */
	public void broadcastError(int errorCode);
}
