package com.dorteren.pulsardbs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

/**
 * Texts by key from a key=value UTF-8 file on the classpath: the text runs from the first '=' to
 * the end of the line, spaces included. An unknown key gives "".
 */
class TextResource
{
    private String name;
    private Locale locale = Locale.ENGLISH;
    private HashMap<String, String> values = new HashMap<String, String>();

    public TextResource(String name)
    {
        this.name = name;
    }

    protected void setName(String name)
    {
        this.name = name;
    }

    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }

    // Язык текстов
    public Locale getLocale()
    {
        return locale;
    }

    public boolean load()
    {
        values.clear();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
            TextResource.class.getResourceAsStream("/" + name), "UTF-8")))
        {
            for (String line = reader.readLine(); line != null; line = reader.readLine())
            {
                int separator = line.indexOf('=');
                if (separator > 0)
                    values.put(line.substring(0, separator).trim(), line.substring(separator + 1));
            }
            return true;
        } catch (Exception e)
        {
            return false;
        }
    }

    public String getValue(String key)
    {
        String value = values.get(key);
        return value == null ? "" : value;
    }
}
