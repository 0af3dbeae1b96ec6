/*
 * Reads the device contact book through the PIM API and turns it into phone entries for display.
 * loadContacts opens only the first contact list and copies its items. For each contact with at
 * least one phone number, it builds a display name from the name, formatted name or nicknames,
 * then adds one two-element String array of display text and number per phone. Any failure is
 * logged, the list is closed in finally when it was opened, and whatever was gathered so far is
 * returned, possibly empty.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

public final class PimContacts {

	private PimContacts() {		
	}
			
	public static Vector loadContacts() {

		Vector pimContacts = new Vector();

		// Declared outside the try so the finally block can close it.
		ContactList pimList = null;

		PIM pim = PIM.getInstance();

		try {

            String[] pimListNames;

            //	get all the stored lists.
			pimListNames = pim.listPIMLists(PIM.CONTACT_LIST);

			// With no contact lists, nothing is opened and an empty Vector is returned.
			if (pimListNames.length > 0) {

				pimList = (ContactList) pim.openPIMList(PIM.CONTACT_LIST,
						PIM.READ_WRITE, pimListNames[0]);

			}

			// Lists that do not support phone numbers are skipped entirely.
			if ((pimList != null) && pimList.isSupportedField(Contact.TEL)) { 
				Enumeration contactsEnum = pimList.items();

				Vector data = new Vector();

				while (contactsEnum.hasMoreElements()) {
					data.addElement((Contact) contactsEnum.nextElement());
				}

				if (data.size() > 0) {
                    Contact	pimContact;
                    int	count, i;                                      
                    Vector	phones, labels;
                
					// Attributes the list supports for TEL; only these can yield a label, and
					// others fall back to the value index.
					int[] supportedTelAttributes = pimList.getSupportedAttributes(Contact.TEL);

					for (count = 0; count < data.size(); count++) {
						// Get a pimContact from the list
						pimContact = (Contact) data.elementAt(count);
						
                        // Look for the phones
                        int n = pimContact.countValues(Contact.TEL);                            
                        phones = new Vector();
                        labels = new Vector();
                        for ( i=0 ; i<n ; ++i)  {
                            int a = 0;
                            String label = "";
                            
                            int attribute = pimContact.getAttributes(Contact.TEL, i);
                                    
                            // Takes the list's label for the first supported attribute that equals
                            // the value's attribute.
                            for (a = 0; a < supportedTelAttributes.length; a++) {
                                if (attribute == supportedTelAttributes[a]) {
                                    label = pimList.getAttributeLabel(attribute);
                                    break;
                                }
                            }
                            // A missing or empty label becomes the value index, so an unlabelled
                            // second number is labelled "1".
                            if((label == null) || (label.length() == 0))
                                label = String.valueOf(i); 
                            String phone;
                            try {
                              // Null numbers are skipped and read failures are logged, so phones
                              // and labels grow together and stay aligned.
                              if((phone =  pimContact.getString(Contact.TEL,  i)) != null)  {
                                  phones.addElement(phone);
                                  labels.addElement(label);     
                              }
                            } catch (Throwable e) {
                                DebugScreen.logValue("exception at PIM manager while trying to get the TEL field", 5);
                            }
                    }   
                    // Contacts without any readable number are left out.
                    if(phones.size() < 1)
                        continue;
                    // Now look for the name
                    String firstName = "";
                    String lastName = "";
                    String nickName = "";
                    
                    // Takes the first NAME value with a non-empty element 0 or 1, storing element
                    // 0 as firstName and element 1 as lastName.
                    if (pimList.isSupportedField(Contact.NAME)) {
                        n = pimContact.countValues(Contact.NAME);
                        for ( i=0 ; i<n ; ++i)  {
                            try {
                                 String[] name;
                                 if((name= pimContact.getStringArray(Contact.NAME,  i)) != null) {                                    
                                    if((name.length > 0) && (name[0] != null))
                                        firstName = name[0];
                                    if((name.length > 1) && (name[1] != null))
                                        lastName = name[1];
                                    if((firstName.length() != 0) || (lastName.length() != 0))   {
                                        break;
                                    }
                                 }
                            } catch(Throwable t)    {
                                DebugScreen.logValue("exception at PIM manager while trying to get the NAME field", 5);
                            }
                        }
                    }
                    // If no name and lastName are specified, use the formatted name if available.
                    if((firstName.length() == 0) && (lastName.length() == 0) && pimList.isSupportedField(Contact.FORMATTED_NAME))   {
                        // Used only when NAME gave nothing: the first non-empty formatted name
                        // fills firstName, and a second one fills lastName.
                        n = pimContact.countValues(Contact.FORMATTED_NAME);
                        for ( i=0 ; i<n ; ++i)  {
                            try {
                                 String fullFormattedName;
                                if((fullFormattedName= pimContact.getString(Contact.FORMATTED_NAME,  i)) != null) {
                                    if(fullFormattedName.length() > 0)  {
                                        if(firstName.length() == 0) {
                                            firstName = fullFormattedName;
                                        }
                                        else if(lastName.length() == 0)	{
                                            lastName = fullFormattedName;
                                        }
                                    }
                                }
                            } catch(Throwable t)    {
                                DebugScreen.logValue("exception at PIM manager while trying to get the FORMATTED NAME field", 5);
                            }
                        }
                    }
                    // All nicknames are joined with no separator, and they are used only when no
                    // first or last name was found.
                    if (pimList.isSupportedField(Contact.NICKNAME)) {
                        n = pimContact.countValues(Contact.NICKNAME);
                        for ( i=0 ; i<n ; ++i)  {
                            String nick = "";
                            try {
                                nick =  pimContact.getString(Contact.NICKNAME,  i);
                            } catch(Throwable t)    {
                                DebugScreen.logValue("exception at PIM manager while trying to get the NICKNAME field", 5);
                            }
                            if(nick != null)
                                nickName += nick;
                        }
                    }
                    // Ok, now build the client displayString
                    String displayName = null;
                    // Joins the parts with a space even when one is empty, so a lone first name
                    // ends with a trailing space.
                    if((firstName.length() > 0) || (lastName.length() > 0)) {
                        displayName = firstName + " " + lastName;
                    }
                    else {
                        displayName = nickName;
                    }
                    // One number gives one entry, and the number itself stands in for an empty
                    // display name.
                    if(phones.size() == 1)  {
                        pimContacts.addElement(new String[] {(displayName.length() == 0 ? (String)phones.elementAt(0) : displayName), (String)phones.elementAt(0)});
                    }
                    else {                            
                        // Several numbers give one entry each with the label in parentheses;
                        // labels "Home" and "1" give "name (Home)" and "name (1)".
                        for(i= 0 ; i < phones.size() ; i++) {
                            pimContacts.addElement(new String[] {(displayName.length() == 0 ? (String)phones.elementAt(i) : displayName) + " (" + 
                                                (String)labels.elementAt(i) + ")", (String)phones.elementAt(i)});
                        }
                    }
                }
            }
         }
        } catch (Throwable e) {
            // Catching Throwable also covers a SecurityException when contact access is denied,
            // leaving the partial result in place.
            DebugScreen.logValue("exception at PIM manager", 5);
        } finally {
            if (pimList != null) {
                try {
                    pimList.close();
                } catch (Throwable e) {
                    DebugScreen.logValue("exception at PIM manager while closing the list", 5);
                }
            }
        }

		// Each element is a String[] of display text followed by a phone number.
		return pimContacts;
	}
}
