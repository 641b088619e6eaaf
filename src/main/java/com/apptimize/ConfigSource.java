package com.apptimize;

public interface ConfigSource {
    Config getConfig();
}
