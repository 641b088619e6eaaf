/*
 * JsonSource with no data of its own: load writes nothing, and the section may be absent.
 */
package com.apptimize;

/**
 * After a RemoteConfigManager's saved state is loaded, the process that keeps the state reports its checksum,
 * so that the other processes check theirs.
 */
class ConfigSyncListener extends JsonSource<Object> {
    private final RemoteConfigManager manager;
    private final Environment env;

    ConfigSyncListener(RemoteConfigManager manager, Environment env) {
        this.manager = manager;
        this.env = env;
    }

    @Override
    public String getName() {
        return "sync";
    }

    @Override
    public Object load() {
        return null;
    }

    @Override
    public boolean isOptional() {
        return true;
    }

    @Override
    public void apply(Object ignored) {
        // The restored value is ignored; only the primary process pushes the checksum, so a
        // secondary process does nothing here.
        if (env.getTracker().isPrimary()) {
            manager.pushChecksum();
        }
    }
}
