/*
 * Holds one archive's settings: retention by days and by count, a volume mode string, an
 * include-all flag, folder and file lists, a name and a modified flag. Callers can set all of
 * these, and the lists are kept by reference. None of the setters change the modified flag, so
 * callers must set it themselves through setModified.
 */
package com.ixdaria.obc;

import java.util.ArrayList;

public class ArchiveSettings {
 private int keepDays;
 private int keepCount;
 private boolean includeAll;
 private String volumeMode;
 private ArrayList folders;
 private ArrayList files;
 private String name = "";
 private boolean modified = false;
 /**
  * Defaults are an empty name, 60 days, 10 kept copies, the "all-volume" mode, include-all on and
  * two new empty lists.
  */
 public ArchiveSettings() {
  this("", 60, 10, "all-volume", true, new ArrayList(), new ArrayList());
 }

 public ArchiveSettings(String name, int keepDays, int keepCount, String volumeMode, boolean includeAll, ArrayList folders, ArrayList files) {
  this.keepDays = keepDays;
  this.keepCount = keepCount;
  this.volumeMode = volumeMode;
  this.includeAll = includeAll;
  this.folders = folders;
  this.files = files;
  this.name = name;
 }

 public final int getKeepDays() {
  return keepDays;
 }

 public final int getKeepCount() {
  return keepCount;
 }

 public final String getVolumeMode() {
  return volumeMode;
 }

 public final boolean isIncludeAll() {
  return includeAll;
 }

 /**
  * Returns the stored list itself, so edits made through it change these settings directly.
  */
 public final ArrayList getFolders() {
  return folders;
 }

 public final ArrayList getFiles() {
  return files;
 }

 public final void setName(String name) {
  this.name = name;
 }

 public final String getName() {
  return name;
 }

 public final void setKeepDays(int keepDays) {
  this.keepDays = keepDays;
 }

 public final void setKeepCount(int keepCount) {
  this.keepCount = keepCount;
 }

 public final void setVolumeMode(String volumeMode) {
  this.volumeMode = volumeMode;
 }

 public final void setIncludeAll(boolean includeAll) {
  this.includeAll = includeAll;
 }

 public final void setFolders(ArrayList folders) {
  this.folders = folders;
 }

 public final void setFiles(ArrayList files) {
  this.files = files;
 }

 public final void setModified(boolean modified) {
  this.modified = modified;
 }

 public final boolean isModified() {
  return this.modified;
 }
}
