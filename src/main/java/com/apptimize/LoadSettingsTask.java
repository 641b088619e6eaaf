/*
 * Reads a Properties file from the app's assets and publishes it through the AtomicReference the
 * caller supplies. The asset name (strings[1]) and the debug message (strings[0]) come from the
 * table the static block builds when the class loads. A missing asset yields empty properties
 * without a log entry. Any other read failure is logged and yields properties cleared of whatever
 * was partly loaded.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

final class LoadSettingsTask extends BaseTask {
    
    LoadSettingsTask(Context context, AtomicReference returnValue) {
        this.context = context;
        this.returnValue = returnValue;
    }
    
    @Override
    public void run() {
        AssetManager assets = this.context.getAssets();
        Properties properties = new Properties();
        // try-with-resources closes the stream on every path, including the failures caught below.
        try (InputStream input = assets.open(strings[1])) {
            properties.load(input);
        } catch (FileNotFoundException e) {
            ;
        } catch (IOException e) {
            ApptimizeLogger.debug(Apptimize.TAG, strings[0], e);
            // Clears entries read before the failure, so the caller never gets half a file.
            properties.clear();
        }
        // Set on every path that reaches here, so a waiting caller gets a Properties object, at
        // worst an empty one.
        this.returnValue.set(properties);
    }
    
    final Context context;
    
    final AtomicReference returnValue;
    
    private static final String[] strings;
    
    static {
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            // do-while runs its body at least once, so without this check an entry with no
            // characters would index position 0 of an empty array.
            if (chars.length == 0) {
                decoded[index] = "";
                continue;
            }
            int position = 0;
            // XOR every character with a key that repeats every five positions
            do {
                int key;
                // The key is chosen by position modulo 5, so positions 0, 5 and 10 share one key
                // and, for example, position 7 uses the case 2 key.
                switch (position % 5) {
                    case 0:
                        key = 57;
                        break;
                    case 1:
                        key = 56;
                        break;
                    case 2:
                        key = 23;
                        break;
                    case 3:
                        key = 124;
                        break;
                    default:
                        key = 48;
                        break;
                }
                // XOR is its own inverse: applying the same key twice gives the original character
                // back.
                chars[position] = (char) (chars[position] ^ key);
                position++;
            } while (position < chars.length);
            // intern returns the shared pooled instance of equal text.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
