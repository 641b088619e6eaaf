package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class s_ extends BaseTask {
    
    s_(fk owner, AtomicReference returnValue) {
        this.owner = owner;
        this.returnValue = returnValue;
    }
    
    @Override
    public void run() {
        if (Apptimize.e != null && Apptimize.e.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.b, d[0])) {
            this.returnValue.set("");
            return;
        }
        if (Apptimize.B == null) {
            ApptimizeLogger.warning(Apptimize.b, d[1]);
            return;
        }
        this.returnValue.set(Apptimize.B.b());
    }
    
    final AtomicReference returnValue;
    
    final fk owner;
    
    private static final String[] d;
    
    static {
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            if (chars.length == 0) {
                decoded[index] = "";
                continue;
            }
            int position = 0;
            // XOR every character with a key that repeats every five positions
            do {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 104;
                        break;
                    case 1:
                        key = 89;
                        break;
                    case 2:
                        key = 43;
                        break;
                    case 3:
                        key = 97;
                        break;
                    default:
                        key = 88;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            } while (position < chars.length);
            decoded[index] = new String(chars).intern();
        }
        d = decoded;
    }
}
