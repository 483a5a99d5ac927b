/*
 * Describes a file by name, MD5 string and length. Its tab-separated form is read back field for
 * field by FromStrictString.
 */
package com.tms.smarttaxidriver.data;

import java.util.Locale;

public class FileUpdateDto
{
    public String fileName;
    public long length;
    public String md5;

    @Override
    public String toString()
    {
        // Space-separated and meant for display; only the tab form is parsed back.
        return String.format(Locale.US, "%s %s %d", fileName, md5, length);
    }

    public String ToStrictString()
    {
        // Locale.US keeps the digits ASCII whatever the device locale is. fileName and md5 must
        // not contain tabs, or the fields shift when the string is split.
        return String.format(Locale.US, "%s\t%s\t%d", fileName, md5, length);
    }

    /**
     * Expects name, md5 and length in that order. Fewer than three parts throws
     * ArrayIndexOutOfBoundsException, and a non-numeric length throws NumberFormatException.
     */
    static FileUpdateDto FromStrictString(String strictString)
    {
        String[] p = strictString.split("\t");

        FileUpdateDto f = new FileUpdateDto();
        f.fileName = p[0];
        f.md5 = p[1];
        f.length = Long.parseLong(p[2]);

        return f;
    }


}
