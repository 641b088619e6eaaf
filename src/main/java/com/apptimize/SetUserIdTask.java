package com.apptimize;

class SetUserIdTask extends BaseTask {
    final EventUploader2 eventUploader;
    final String userId;

    SetUserIdTask(EventUploader2 eventUploader, String userId) {
        this.eventUploader = eventUploader;
        this.userId = userId;
    }

    @Override
    public void run() {
        while (true) {
            if (eventUploader.sdkManager.itemInfo.getClock().isEnabled()) {
                //	Handle the new UserId
                EventUploader2.ensureStarted(eventUploader);
                EventUploader2.storeUserId(eventUploader, userId);
                if (Config.safety == 0) return;
            }
            eventUploader.sdkManager.queue.enqueue(key, userId);
            break;
        }
    }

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
