/*
 * Keeps several named JsonSource sections in one JSON document in a single file, written through
 * AtomicFile so that a write either completes or leaves the previous file. register restores a
 * source from the file at once. save reads the current file, lets every registered source write
 * its section into that document and writes the whole of it back. load and save share this
 * object's lock.
 */
package com.apptimize;

import android.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A ConfigSource kept in one file, replaced whole on each save.
 */
class ConfigFile implements ConfigSource {
    static final String TAG = ConfigFile.class.getSimpleName();
    private final AtomicFile file;
    private final ConfigTable table;
    /**
     * A copy-on-write set, so save and getConfig can iterate while another thread registers; a
     * source added twice is kept once.
     */
    private final Set<JsonSource<?>> sources = new CopyOnWriteArraySet<JsonSource<?>>();

    ConfigFile(File file, ConfigTable table) {
        this.file = new AtomicFile(file);
        this.table = table;
    }

    /** The config of the ConfigStore saved here, if any. */
    @Override
    public Config getConfig() {
        for (JsonSource<?> source : sources) {
            // Only the first ConfigJsonSource found answers; without one the result is null.
            if (source instanceof ConfigJsonSource) {
                return ((ConfigJsonSource) source).owner.config;
            }
        }
        return null;
    }

    @Override
    public synchronized JSONObject load() {
        try {
            // Reads the whole file as UTF-8; a missing file means nothing is saved yet and gives
            // null without a warning.
            return new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException | JSONException e) {
            ApptimizeLogger.warning(TAG, "Unreadable " + file.getBaseFile(), e);
            return null;
        }
    }

    @Override
    public void register(JsonSource<?> source) {
        sources.add(source);
        try {
            // A source is restored at once on registration, with null when nothing is saved.
            source.restore(load());
        } catch (ClassCastException e) {
            // A section of the wrong JSON type is logged, and the source stays registered.
            ApptimizeLogger.warning(TAG, "Bad section " + source.getName(), e);
        }
    }

    @Override
    public synchronized void save() {
        // Starting from the file's document keeps the keys that no registered source writes.
        JSONObject document = load();
        if (document == null) {
            document = new JSONObject();
        }
        FileOutputStream out = null;
        try {
            for (JsonSource<?> source : sources) {
                source.store(document);
            }
            // Writing starts only after every section is stored, so a JSONException leaves the
            // file untouched.
            out = file.startWrite();
            out.write(document.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (JSONException | IOException e) {
            if (out != null) {
                // failWrite discards the partial write and leaves the last complete file.
                file.failWrite(out);
            }
            ApptimizeLogger.warning(TAG, "Not saved: " + file.getBaseFile(), e);
        }
    }

    @Override
    public ConfigTable getTable() {
        return table;
    }
}
