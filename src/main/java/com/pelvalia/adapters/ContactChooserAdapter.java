/*
 * Lists contacts for choosing email recipients and acts as a SectionIndexer built from the first
 * letter of each name. A contact with a null name renders as an add-contact bar instead of a
 * checkbox row, and the text field of the last such bar is kept for getEmailText. Other contacts
 * render their name, with the email count when there is more than one, plus their checked state.
 * getPositionForSection maps sections through alphaIndexer, shifted by the counter that
 * correctPosition raises.
 */
package com.pelvalia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pelvalia.R;
import com.pelvalia.reflect.EmailChooser;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactChooserAdapter extends ArrayAdapter<EmailChooser.ContactInfo> implements SectionIndexer
{

    private static final String TAG = "ContactChooserAdapter";
    private final LayoutInflater mInflater;
    public ArrayList<EmailChooser.ContactInfo> contacts;

    private TextView mTextView;

    /**
     * Each call raises the number of leading sections that getPositionForSection redirects to
     * section 0.
     */
    public void correctPosition()
    {
        this.correctionPos++;
    }

    private int correctionPos = 0;

    private String[] sections;

    HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();

    private final View.OnClickListener mListener;

    public ContactChooserAdapter(final Context context, final ArrayList<EmailChooser.ContactInfo> contacts,
            final View.OnClickListener listner)
    {
        super(context, 0, contacts);
        mInflater = LayoutInflater.from(context);
        this.contacts = contacts;
        // One section per contact, not per distinct letter, and a later contact overwrites the
        // index of an earlier one with the same letter. For "Ann", "Amy", "Bob": sections is
        // ["A","A","B"] and alphaIndexer maps A to 1 and B to 2.
        sections = new String[contacts.size()];
        int i = 0;
        if (contacts != null && contacts.size() > 0)
        {
            for (final EmailChooser.ContactInfo contact : contacts)
            {
                if (contact.name != null)
                {
                    alphaIndexer.put(contact.name.substring(0, 1), i);
                    sections[i] = contact.name.substring(0, 1);
                }
                else
                {
                    alphaIndexer.put("~", i);
                    sections[i] = "~";
                }
                i++;
            }
        }
        this.mListener = listner;
    }

    @Override
    public EmailChooser.ContactInfo getItem(final int position)
    {
        return super.getItem(position);
    }

    public TextView getEmailText()
    {
        return mTextView;
    }

    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        final EmailChooser.ContactInfo contact = getItem(position);
        View result = convertView;
        // The add bar is inflated anew on each call and never gets a tag, so if it is later
        // recycled for a contact, the null-tag check inflates a fresh row.
        if (contact.name == null)
        {
            result = mInflater.inflate(R.layout.a_add_contact_bar, parent, false);

            final ContactAddBar addViewHolder = new ContactAddBar();
            addViewHolder.addEmail = (Button) result.findViewById(R.id.addEmailButton);
            mTextView = addViewHolder.newContact =
                    (TextView) result.findViewById(R.id.addEmailText);
            addViewHolder.addEmail.setOnClickListener(mListener);
        }
        else
        {
            if (result == null || result.getTag() == null)
            {
                result = mInflater.inflate(R.layout.contact_chooser_list_item, parent, false);
                final ContactViewHolder viewHolder = new ContactViewHolder();

                viewHolder.contactListItem =
                        (LinearLayout) result.findViewById(R.id.contactChooserListItem);
                viewHolder.contactName = (TextView) result.findViewById(R.id.contactInfo);
                viewHolder.contactCheckbox = (CheckBox) result.findViewById(R.id.contactChecked);
                result.setTag(viewHolder);
            }

            final ContactViewHolder viewHolder = (ContactViewHolder) result.getTag();

            // Puts the contact on the row layout so code holding that view can reach the contact.
            viewHolder.contactListItem.setTag(contact);

            viewHolder.contactCheckbox.setChecked(contact.isChecked);
            // For example, a contact named Ann with three emails shows as "Ann(3)".
            if (contact.emails.size() > 1)
            {
                viewHolder.contactName.setText(new StringBuilder(contact.name).append("(")
                        .append(contact.emails.size()).append(")"));
            }
            else
            {
                viewHolder.contactName.setText(contact.name);
            }
        }

        return result;
    }

    public void getChecked()
    {

    }

    public static class ContactAddBar
    {
        public Button addEmail;
        public TextView newContact;
    }

    public static class ContactViewHolder
    {
        public LinearLayout contactListItem;
        public TextView contactName;
        public CheckBox contactCheckbox;
        public boolean isChecked;
    }

    @Override
    public int getPositionForSection(final int section)
    {
        // Sections below correctionPos fall back to section 0. With correctionPos 2, section 1
        // returns alphaIndexer.get(sections[0]).
        int correctedpos = section;
        if (section < correctionPos)
        {
            correctedpos = 0;
        }
        return alphaIndexer.get(sections[correctedpos]);
    }

    @Override
    public int getSectionForPosition(final int position)
    {
        // Returns 1 for every position.
        return 1;
    }

    @Override
    public Object[] getSections()
    {
        return sections;
    }
}
