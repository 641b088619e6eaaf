/*
 * Handles a checksum mismatch recorded on a ChecksumTask. It logs a warning built from the task's
 * name, the current process name, msgChecksum and myChecksum. It then submits an update to the
 * message handler's scheduler with reason CHECKSUM_MISMATCH. Every value comes from the wrapped
 * ChecksumTask, so that task's fields must be set before this runs.
 */
package com.apptimize;

class ChecksumMismatchTask extends BaseTask {
    final ChecksumTask checksumTask;

    ChecksumMismatchTask(ChecksumTask checksumTask) {
        this.checksumTask = checksumTask;
    }

    @Override
    public void run() {
        //	Get the current process name
        String currentProcessName = AppDeviceUtils.getCurrentProcessName(checksumTask.messageHandler.context);
        // The format string takes four arguments in this order: task name, process name,
        // msgChecksum, myChecksum.
        ApptimizeLogger.warning(MessageHandler.TAG, String.format(format, checksumTask.name, currentProcessName, checksumTask.msgChecksum, checksumTask.myChecksum));
        // The callback is given this task and the process name found above.
        checksumTask.messageHandler.scheduler.submit(UpdateReason.CHECKSUM_MISMATCH, new ChecksumCallback(this, currentProcessName));
    }

    /**
     * Built once at class load from the key string below.
     */
    private static final String format;
    static {
        String key = "";

        char[] chars = key.toCharArray();

        // Each character is XOR-ed with one of five masks, picked by its index modulo 5; index 7
        // gives 7 % 5 = 2, so it uses mask 0x67.
        for (int i = 0, l = chars.length; i < l; i++)
        {
            switch (i % 5) {
                case 0:
                    chars[i] = (char) (chars[i] ^ 0x12);
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 0x7);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ 0x67);
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ 0x1c);
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 0x5a);
                    break;
            }

        }
        // Interning returns the JVM-wide canonical instance of the result.
        format = new String(chars).intern();
    }
}
