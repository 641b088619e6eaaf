/*
 * Abstract Binding built from a JSONObject that requires subclasses to supply a name string and a
 * value string. It appends a fixed suffix, decoded once when the class loads, to Binding's
 * toString.
 */
package com.apptimize;

import org.json.JSONObject;

public abstract class BaseJsonModel extends Binding
{
    protected BaseJsonModel(JSONObject json)
    {
        super(json);
    }

    public abstract String getName();
    public abstract String getValue();

    private static final String suffix = decode("");

    //xor the characters with a shifting number as the key
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 30;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public String toString() { return super.toString() + suffix; }
}
