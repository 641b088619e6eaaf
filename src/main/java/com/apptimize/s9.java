package com.apptimize;

class s9 extends BaseTask {
    
    s9(sk owner) {
        this.owner = owner;
    }
    
    @Override
    public void run() {
        if (Apptimize.e != null && Apptimize.e.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.b, d[1])) {
            return;
        }
        if (Apptimize.B == null) {
            ApptimizeLogger.warning(Apptimize.b, d[0]);
            return;
        }
        Apptimize.B.f().uploadResults();
    }
    
    final sk owner;
    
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
                        key = 105;
                        break;
                    case 1:
                        key = 23;
                        break;
                    case 2:
                        key = 35;
                        break;
                    case 3:
                        key = 3;
                        break;
                    default:
                        key = 1;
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
