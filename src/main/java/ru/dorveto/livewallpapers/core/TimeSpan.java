/*
 * Plain mutable holder for a labelled interval with start and end values.
 */
package ru.dorveto.livewallpapers.core;

public final class TimeSpan {
   public long start;
   public String label;
   public long end;
}
