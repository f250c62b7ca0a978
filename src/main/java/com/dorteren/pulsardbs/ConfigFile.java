/*
 * Keeps the settings as string properties in memory and moves them to and from the UTF-8 file
 * named at construction. load and save report any failure by returning false instead of throwing.
 * The typed read overloads fall back to the given default when the key is missing or its text does
 * not parse. The typed write overloads store the value's string form, which the matching read
 * parses back.
 */
package com.dorteren.pulsardbs;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

/**
 * The settings file: plain key=value lines. A missing file or key gives the default.
 */
class ConfigFile
{
    private String fileName;
    private Properties values = new Properties();

    public ConfigFile(String fileName)
    {
        this.fileName = fileName;
    }

    public boolean load()
    {
        try (Reader reader = new InputStreamReader(new FileInputStream(fileName), "UTF-8"))
        {
            values.load(reader);
            return true;
        } catch (Exception e)
        {
            // Any exception, a missing file included, ends here; the values in memory are left as
            // they were, or as far as load got.
            return false;
        }
    }

    public boolean save()
    {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"))
        {
            values.store(writer, null);
            return true;
        } catch (Exception e)
        {
            return false;
        }
    }

    public String read(String key, String value)
    {
        return values.getProperty(key, value);
    }

    public int read(String key, int value)
    {
        try
        {
            // The default goes in as text, so a missing key parses back to value itself; a present
            // but malformed entry such as "12a" throws and also gives value.
            return Integer.parseInt(read(key, "" + value));
        } catch (NumberFormatException e)
        {
            return value;
        }
    }

    public float read(String key, float value)
    {
        try
        {
            return Float.parseFloat(read(key, "" + value));
        } catch (NumberFormatException e)
        {
            return value;
        }
    }

    public boolean read(String key, boolean value)
    {
        // Unlike the number reads, any text other than true, in any case, reads as false, not as
        // the default.
        return Boolean.parseBoolean(read(key, "" + value));
    }

    public void write(String key, String value)
    {
        values.setProperty(key, value);
    }

    public void write(String key, int value)
    {
        write(key, "" + value);
    }

    public void write(String key, float value)
    {
        write(key, "" + value);
    }

    public void write(String key, boolean value)
    {
        write(key, "" + value);
    }
}
