/*
 * Converts between Number and Integer for a ResponseHandler. A number is accepted only when it
 * equals one of the integer values in the JSON option map given to the constructor.
 */
package com.apptimize;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonIntegerConverter implements ResponseHandler<Number, Integer>
{
    /**
     * Only the values are compared, and the keys are never returned.
     */
    private JSONObject json;    //option -> value

    private static final String errorMessageFormat = decode("");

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
                    key = 49;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 59;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public JsonIntegerConverter(JSONObject json)
    {
        this.json = json;
    }

    @Override
    public Number toNumber(Integer value)
    {
        return value;
    }

    @Override
    public Integer fromNumber(Number number) throws JSONException
    {
        for (Iterator<String> it = json.keys(); it.hasNext(); )
        {
            String option = it.next();
            if (json.getInt(option) == number.intValue())
                return number.intValue();
        }
        // The message is built from the format string, the truncated number and the whole map.
        throw new JSONException(String.format(errorMessageFormat, number.intValue(), json));
    }

    @Override
    public Class<Number> getNumberType() { return Number.class; }

    @Override
    public Class<Integer> getIntegerType() { return Integer.class; }
}
