/*
 * Saves an address for the user alice through the user service API, then loads her address book
 * and checks that the address it finds by the returned nickname still has its city, company,
 * contact name and primary flag. Both calls report to one recording delegate. Each result is taken
 * with expect before the next request is sent.
 */
package com.altario.access.webservice.s2g.apis;

import static com.altario.access.webservice.s2g.apis.S2gTestSupport.expect;
import static org.junit.Assert.assertEquals;

import com.altario.CircularData.s2g.data.Address;
import com.altario.CircularData.s2g.data.AddressBook;
import com.altario.access.webservice.s2g.apis.S2gTestSupport.Rec;
import com.altario.access.webservice.s2g.callback.UserDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.State;

/** An address saved as the delivery address reads back from the address book as it was sent. */
@RunWith(RobolectricTestRunner.class)
public class WSManagerUserServiceApiTest {

    @Before
    public void setUp() throws Exception {
        S2gTestSupport.startServer();
    }

    @Test
    public void aSavedDeliveryAddressComesBackFromTheAddressBook() throws Exception {
        State state = S2gTestSupport.server.state();
        State.User alice = state.findUser("alice@example.com");
        // Both requests share this path, built from alice's guid and the server's chain id; each
        // call then appends its own resource and the e-mail query.
        String user = S2gTestSupport.BASE + "users/userid/" + alice.guid + "/chainId/" + state.chainId();
        String key = state.key("UserApiKey");
        Rec rec = new Rec();
        UserDelegate delegate = rec.as(UserDelegate.class);

        Address address = new Address();
        address.setCity("12 Elm Street");
        address.setCountry("Springfield");
        address.setCompany("11111");
        address.setLine1("Alice");
        address.setLine2("Smith");
        address.setContactName("555-0100");
        address.setPrimary(true);
        WSManagerUserServiceApi.getInstance().sendAddress(delegate, user + "/address?email=" + alice.email, key, address, "delivery");
        Object[] saved = expect(rec, "onAddressResponse");
        assertEquals(200, saved[2]);
        // The nickname in the save response is the key used below to pick the same address out of
        // the book.
        String id = ((Address) saved[1]).getNickname();

        WSManagerUserServiceApi.getInstance().requestAddressBook(delegate, user + "/addresses?email=" + alice.email, key);
        Object[] loaded = expect(rec, "onAddressBookResponse");
        AddressBook book = (AddressBook) loaded[1];
        // The book's type must equal that nickname. The loop then keeps the last address whose
        // nickname matches; with no match, back stays null and the next line throws
        // NullPointerException.
        assertEquals(id, book.getType());
        Address back = null;
        for (Object a : book.getAddresses()) if (id.equals(((Address) a).getNickname())) back = (Address) a;
        assertEquals("12 Elm Street", back.getCity());
        assertEquals("11111", back.getCompany());
        assertEquals("555-0100", back.getContactName());
        assertEquals(true, back.isPrimary());
    }
}
