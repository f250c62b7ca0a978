package com.dorteren.pulsardbs;

import java.util.Locale;

/**
 * The program's texts in the chosen language, from resources/english.txt or resources/russian.txt.
 * An empty or unknown language means english.
 */
class LanguageResource
    extends TextResource
{
    public static final int LANGUAGE_COUNT = 2;

    private String language = "";

    public LanguageResource()
    {
        super("");
        setLanguage("");
    }

    public void setLanguage(String language)
    {
        this.language = "russian".equals(language) ? language : "english";
        setName("resources/" + this.language + ".txt");
        setLocale(new Locale(this.language.equals("russian") ? "ru" : "en", ""));
    }

    public String getLanguage()
    {
        return language;
    }
}
