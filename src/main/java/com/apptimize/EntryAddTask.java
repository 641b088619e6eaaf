/*
 * Adds one upload entry when run. In the primary process it makes sure the uploader is started and
 * stores the entry with its entry store. In any other process it hands the entry and store to the
 * sender's enqueue under a fixed key.
 */
package com.apptimize;

class EntryAddTask extends BaseTask {
    final DefaultSendState eventUploader;
    final UploadRequest<?, ?> entryToAddBuilder;
    final EntryStore entryStoreFlushing;

    EntryAddTask(DefaultSendState eventUploader, UploadRequest<?, ?> entryToAddBuilder, EntryStore entryStoreFlushing) {
        this.eventUploader = eventUploader;
        this.entryToAddBuilder = entryToAddBuilder;
        this.entryStoreFlushing = entryStoreFlushing;
    }

    @Override
    public void run() {
        // The loop body runs at most once, because every path either returns or breaks.
        while (true) {
            if (eventUploader.uploader.environment.getTracker().isPrimary()) {
                // ensureStarted comes first, so the uploader is running before the entry is
                // stored.
                DefaultSendState.ensureStarted(eventUploader);
                DefaultSendState.storeEntry(eventUploader, entryToAddBuilder, entryStoreFlushing);
                // With Strings.safety at 0 the primary path ends here; with any other value it
                // also falls through to the enqueue below.
                if (Strings.safety == 0) return;
            }
            eventUploader.uploader.sender.enqueue(key, entryToAddBuilder, entryStoreFlushing);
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
                    chars[i] = (char) (chars[i] ^ 0x8);
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 0x4f);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ 0x45);
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ 0x77);
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 0x6c);
                    break;
            }

        }
        key = new String(chars).intern();
    }
}
