/*
 * Records a new user id when run. In the primary process it makes sure the uploader is started and
 * stores the id. In any other process it hands the id to the sender's enqueue under a fixed key.
 */
package com.apptimize;

class SetUserIdTask extends BaseTask {
    final DefaultSendState eventUploader;
    final String userId;

    SetUserIdTask(DefaultSendState eventUploader, String userId) {
        this.eventUploader = eventUploader;
        this.userId = userId;
    }

    @Override
    public void run() {
        // The loop body runs at most once, because every path either returns or breaks.
        while (true) {
            if (eventUploader.uploader.environment.getTracker().isPrimary()) {
                //	Handle the new UserId
                DefaultSendState.ensureStarted(eventUploader);
                DefaultSendState.storeUserId(eventUploader, userId);
                // With Strings.safety at 0 the primary path ends here; with any other value it
                // also enqueues the id below.
                if (Strings.safety == 0) return;
            }
            eventUploader.uploader.sender.enqueue(key, userId);
            break;
        }
    }

    /**
     * Built once at class load: each character is XOR-ed with one of five masks, chosen by its
     * index modulo 5.
     */
    private static final String key;
    static {
        String encoded = "";

        char[] chars = encoded.toCharArray();

        for (int i = 0, l = chars.length; i < l; i++)
        {
            switch (i % 5) {
                case 0:
                    chars[i] = (char) (chars[i] ^ 0x60);
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 0x26);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ 0x56);
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ 0x3b);
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 0x30);
                    break;
            }

        }
        key = new String(chars).intern();
    }
}
