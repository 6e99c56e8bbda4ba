package com.dordavio.plugin.omron.model.entity;

/** A session kept for the history; the plugin holds one and records nothing in it. */
public class HistoryData {
}
