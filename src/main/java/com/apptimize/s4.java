package com.apptimize;

import java.util.concurrent.TimeUnit;

class s4 extends BaseTask {
    
    s4(s3 owner) {
        this.owner = owner;
    }
    
    @Override
    public void run() {
        int controlFlag = Apptimize.w;

        if (Apptimize.y.getClock().isEnabled()) {
            waitForMetadata:
            try {
                Long timeout = this.owner.options.getUpdateMetaDataTimeout();
                if (timeout != null) {
                    if (timeout <= 0L || timeout > 5000L) {
                        ApptimizeLogger.debug(Apptimize.b, d[4] + timeout + d[6] + 5000L + "");
                        timeout = 5000L;
                    }

                    ApptimizeLogger.info(Apptimize.b, d[0] + timeout + d[2] + System.currentTimeMillis());
                    Apptimize.t.await(timeout, TimeUnit.MILLISECONDS);
                    ApptimizeLogger.info(Apptimize.b, d[5] + System.currentTimeMillis());
                    if (controlFlag == 0) {
                        break waitForMetadata;
                    }
                }

                ApptimizeLogger.info(Apptimize.b, d[7]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                ApptimizeLogger.error(Apptimize.b, d[1], e);
            }

            if (Apptimize.t.getCount() <= 0L) {
                return;
            }

            ApptimizeLogger.warning(Apptimize.b, this.owner.reason.getMessage());
            if (controlFlag == 0) {
                return;
            }
        }

        if (this.owner.options.getUpdateMetaDataTimeout() == null || Apptimize.t.getCount() <= 0L) {
            return;
        }

        ApptimizeLogger.verbose(Apptimize.b, d[3]);
    }
    
    final s3 owner;
    
    private static final String[] d;
    
    static {
        String[] encoded = {"", "", "", "", "", "", "", ""};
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
                        key = 5;
                        break;
                    case 2:
                        key = 17;
                        break;
                    case 3:
                        key = 112;
                        break;
                    default:
                        key = 20;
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
