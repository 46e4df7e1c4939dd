/*
 * Holds one phone contact's number and display name, which are fixed at construction, with an id
 * and an optional photo that are set afterwards.
 */
package com.tordavik.clickcontact.object;

import android.graphics.Bitmap;

/**
 * A phone contact as ContactManager reads it: its number, name, id and photo (null when it has
 * none).
 */
public class Contact {

	private String phoneNumber;
	private String contactName;
	private int contactId;
	private Bitmap contactImage;

	/**
	 * Only number and name are set here, so contactId stays 0 and contactImage stays null until
	 * their setters are called.
	 */
	public Contact(String phoneNumber, String contactName) {
		super();
		this.phoneNumber = phoneNumber;
		this.contactName = contactName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactId(int contactId) {
		this.contactId = contactId;
	}

	public Bitmap getContactImage() {
		return contactImage;
	}

	public void setContactImage(Bitmap contactImage) {
		this.contactImage = contactImage;
	}

}
