/*
 * Builds a list of `ContactInfo` entries, each a display name with its email addresses. On
 * `MyConfig.SDK5Plus` the data comes from `ContactsContract`, reached through reflection;
 * otherwise it comes from the legacy `Contacts` provider, one person at a time. Each address found
 * in `retrievedEmailsList` marks its contact as checked and is removed from that caller-owned
 * list. Any addresses left over are then inserted at the front as checked entries, named by the
 * address itself.
 */
package com.pelvalia.reflect;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import com.pelvalia.util.Logger;
import com.pelvalia.util.MyConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class EmailChooser {

  private static final String TAG = Logger.generateTAG(EmailChooser.class);

  static public ArrayList<ContactInfo> getContacts(Context context, ArrayList<String> retrievedEmailsList) {
    return MyConfig.SDK5Plus ? getContactsSdk5(context, retrievedEmailsList) : getContactsSdk3_4(context, retrievedEmailsList);
  }

  /**
   * Grouping depends on the query sorting by display name: an address joins the current entry only
   * when its row's name equals the previous one. Same-named people therefore merge into a single
   * entry.
   */
  static public ArrayList<ContactInfo> getContactsSdk5(Context context, ArrayList<String> retrievedEmailsList) {

    ArrayList<ContactInfo> result = new ArrayList<ContactInfo>();

    boolean needcheck = false;
    if (retrievedEmailsList != null && retrievedEmailsList.size() > 0) {
      needcheck = true;
    }

    // Any exception, from reflection or the query, is swallowed, and the result built so far is
    // returned.
    try {

      // The column names, content URI and MIME type are read from static fields by reflection
      // rather than by direct reference.
      Field field = Class.forName("android.provider.ContactsContract$Contacts").getField("DISPLAY_NAME");
      String CONTACTS_DISPLAY_NAME = (String) field.get(null);

      Class phone = Class.forName("android.provider.ContactsContract$CommonDataKinds$Email");
      field = phone.getField("DATA");
      String EMAIL_DATA = (String) field.get(null);
      field = phone.getField("CONTENT_ITEM_TYPE");
      String EMAIL_CONTENT_ITEM_TYPE = (String) field.get(null);

      phone = Class.forName("android.provider.ContactsContract$Data");
      field = phone.getField("CONTENT_URI");
      Uri DATA_CONTENT_URI = (Uri) field.get(null);
      field = phone.getField("MIMETYPE");
      String DATA_MIMETYPE = (String) field.get(null);

      ContentResolver cr = context.getContentResolver();
      // Selects only email rows, by matching the MIME type column against the email item type,
      // ordered by display name.
      Cursor cursor = cr.query(DATA_CONTENT_URI, new String[]{CONTACTS_DISPLAY_NAME, EMAIL_DATA}, DATA_MIMETYPE + "='" + EMAIL_CONTENT_ITEM_TYPE
          + "'", null, CONTACTS_DISPLAY_NAME);

      int emailIndex = cursor.getColumnIndex(EMAIL_DATA);
      int nameIndex = cursor.getColumnIndex(CONTACTS_DISPLAY_NAME);

      String emailOwner;
      String name = null;
      String emailAddress;
      ContactInfo contactInfo = null;
      while (cursor.moveToNext()) {
        emailOwner = cursor.getString(nameIndex);
        emailAddress = cursor.getString(emailIndex);

        // Skips an address already held by the current entry; duplicates under a different entry
        // are kept.
        if (contactInfo != null && contactInfo.emails.size() > 0 && contactInfo.emails.contains(emailAddress)) {
          continue;
        }

        if (contactInfo != null && emailOwner.equals(name)) {
          contactInfo.emails.add(emailAddress);
        } else {
          contactInfo = new ContactInfo(emailOwner, emailAddress);
          name = emailOwner;
          result.add(contactInfo);
        }

        // Removing the match keeps it out of the leftover entries added after the loop.
        if (needcheck && retrievedEmailsList.contains(emailAddress)) {
          contactInfo.isChecked = true;
          retrievedEmailsList.remove(emailAddress);
        }
      }
      cursor.close();

      // Prepend the remaining retrieved emails to the contact list
      if (needcheck && retrievedEmailsList.size() > 0) {
        for (String userEmail : retrievedEmailsList) {
          // Each insert goes to index 0, so leftovers land in reverse order: [a, b] ends up as b,
          // a, then the contacts.
          result.add(0, new ContactInfo(userEmail, userEmail, true));
        }
      }

    } catch (Exception e) {}

    return result;
  }

  /**
   * Runs a nested email query per person. `contactInfo` resets for each person, so entries group
   * by person rather than by name across people. Unlike the SDK5 path, exceptions propagate to the
   * caller.
   */
  private static ArrayList<ContactInfo> getContactsSdk3_4(Context context, ArrayList<String> retrievedEmailsList) {

    boolean needcheck = false;
    if (retrievedEmailsList != null && retrievedEmailsList.size() > 0) {
      needcheck = true;
    }

    final ContentResolver cr = context.getContentResolver();
    ArrayList<ContactInfo> result = new ArrayList<ContactInfo>();

    Cursor cursor = cr.query(Contacts.People.CONTENT_URI, null, null, null, "display_name");
    while (cursor.moveToNext()) {
      String contactId = cursor.getString(cursor.getColumnIndex("_id"));

      Cursor emails = cr.query(Contacts.ContactMethods.CONTENT_EMAIL_URI, null, Contacts.ContactMethods.PERSON_ID + " = " + contactId, null, null);

      String emailOwner;
      String name = null;
      String emailAddress;
      ContactInfo contactInfo = null;
      while (emails.moveToNext()) {
        // The owner name comes from the outer person cursor and stays the same for all of that
        // person's email rows.
        emailOwner = cursor.getString(cursor.getColumnIndex("display_name"));
        emailAddress = emails.getString(emails.getColumnIndex("data"));

        if (contactInfo != null && contactInfo.emails.size() > 0 && contactInfo.emails.contains(emailAddress)) {
          continue;
        }

        // This name comparison is null-safe, so two null names count as the same owner.
        if (contactInfo != null && (emailOwner == null ? name == null : emailOwner.equals(name))) {
          contactInfo.emails.add(emailAddress);

        } else {

          contactInfo = new ContactInfo(emailOwner, emailAddress);
          name = emailOwner;
          result.add(contactInfo);
        }

        if (needcheck && retrievedEmailsList.contains(emailAddress)) {
          contactInfo.isChecked = true;
          retrievedEmailsList.remove(emailAddress);
        }
      }

      emails.close();

    }
    cursor.close();

    // Prepend the remaining retrieved emails to the contact list
    if (needcheck && retrievedEmailsList.size() > 0) {

      for (String userEmail : retrievedEmailsList) {
        result.add(0, new ContactInfo(userEmail, userEmail, true));
      }
    }

    return result;
  }

  /**
   * Holds a display name, a checked flag and its addresses; both constructors put the first
   * address into `emails`.
   */
  public static class ContactInfo {

    public String name = null;

    public boolean isChecked = false;

    public ArrayList<String> emails = new ArrayList<String>();

    public ContactInfo(String name, String email) {
      this.name = name;
      emails.add(email);
    }

    public ContactInfo(String name, String email, boolean isChecked) {
      this.name = name;
      emails.add(email);
      this.isChecked = isChecked;
    }
  }
}
