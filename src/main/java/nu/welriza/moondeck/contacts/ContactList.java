/*
 * A list of contacts that add and addAll keep free of duplicates by uid plus type. It can be
 * written to a private app file and read back by Java serialization, and refreshed from the
 * database. load and super_add append without the duplicate check.
 */
package nu.welriza.moondeck.contacts;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ListIterator;

import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.util.Database;
import nu.welriza.moondeck.util.FileUtils;
import nu.welriza.moondeck.util.Log;

public final class ContactList extends ArrayList<Contact> {

    private static final long serialVersionUID = 1932848270150791226L;

    /**
     * Scans for an entry with the same uid and type and overwrites it in place; otherwise appends.
     * Returns true either way, so a list holding uid "1" of type 0, given another uid "1" of type
     * 0, keeps size 1.
     */
    @Override
    public boolean add(Contact c) {

        ListIterator<Contact> it = listIterator();
        while (it.hasNext()) {
            Contact t = it.next();
            if (t.uid.equals(c.uid) && t.type == c.type) {
                it.set(c);
                return true;
            }
        }
        super.add(c);
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends Contact> c) {
        // Routing each element through add makes duplicates inside the argument collapse too.
        for (Contact mom : c) {
            add(mom);
        }
        return true;
    }

    /**
     * FileNotFoundException and ClassNotFoundException reach the caller; other I/O errors are only
     * logged.
     */
    @SuppressWarnings("unchecked")
    public void load(String filename) throws FileNotFoundException, ClassNotFoundException {

        // Cleared first, so if reading fails the list stays empty.
        clear();

        try {
            FileInputStream fis = App.context().openFileInput(filename);
            ObjectInputStream is = new ObjectInputStream(fis);

            // ArrayList's own addAll copies stored entries as they are, without the duplicate
            // check.
            super.addAll((ContactList) is.readObject());

            is.close();
            fis.close();
        } catch (FileNotFoundException ex) {
            throw ex;
        } catch (IOException ex) {
            Log.w(ex);
        } catch (ClassNotFoundException ex) {
            throw ex;
        }
    }

    public void save(String filename) {

        try {
            FileOutputStream fos = App.context().openFileOutput(filename, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);

            os.writeObject(this);

            FileUtils.sync(fos);
            os.close();
            fos.close();
        } catch (IOException ex) {
            Log.w(ex);
        }
    }

    /**
     * Appends without looking for an existing uid and type.
     */
    public boolean super_add(Contact c) {
        return super.add(c);
    }

    /**
     * Swaps each entry for the database row with the same type and uid; entries with no row stay
     * as they are.
     */
    public void sync_with_db() {

        ListIterator<Contact> iterator = listIterator();
        while (iterator.hasNext()) {
            Contact contact = iterator.next();
            if (contact == null) continue;
            Contact db_contact = Database.ContactsTable.contact_uid(contact.type, contact.uid);
            if (db_contact != null) {
                iterator.set(db_contact);
            }
        }
    }
}
