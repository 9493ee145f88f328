package com.brisavel.survivalgames.game;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Play windows for a map, so an arena is only open at certain times of the week.
 *
 * Each configured entry is a weekly time range: an optional set of weekdays and two times. A range whose end is not
 * after its start crosses midnight into the next day, so "fri 23-1" opens Friday at 23:00 and closes Saturday at 1:00.
 * A map without entries is open at all times. Entries that don't parse are handed to the given callback.
 */
public final class PlayHours {

	/**
	 * Optional day list, then start and end as H or H:MM. The day group takes letters, commas and
	 * dashes only, so "mon-fri,sun 8:30-22" matches but "mon 8.30-22" does not.
	 */
	private static final Pattern ENTRY = Pattern.compile("(?:([a-z,\\-]+)\\s+)?(\\d{1,2})(?::(\\d{2}))?\\s*-\\s*(\\d{1,2})(?::(\\d{2}))?");
	private static final List<String> DAYS = List.of("mon", "tue", "wed", "thu", "fri", "sat", "sun");
	private static final int MINUTES_PER_DAY = 24 * 60;

	private final List<Window> windows = new ArrayList<>();
	private final List<String> entries = new ArrayList<>();

	public PlayHours(List<String> entries, Consumer<String> invalid) {
		for (String raw : entries) {
			String entry = raw.trim().toLowerCase(Locale.ROOT);
			if (entry.isEmpty()) continue;
			Window window = parse(entry);
			if (window == null) {
				invalid.accept(raw);
				continue;
			}
			windows.add(window);
			this.entries.add(entry);
		}
	}

	private static Window parse(String entry) {
		Matcher matcher = ENTRY.matcher(entry);
		if (!matcher.matches()) return null;
		Set<DayOfWeek> days = matcher.group(1) == null ? EnumSet.allOf(DayOfWeek.class) : parseDays(matcher.group(1));
		int start = parseTime(matcher.group(2), matcher.group(3));
		int end = parseTime(matcher.group(4), matcher.group(5));
		// The end may be exactly 24:00 (1440), but the start must fall inside the day, so "24-2"
		// is rejected while "22-24" is accepted.
		if (days == null || start < 0 || end < 0 || start >= MINUTES_PER_DAY) return null;
		// An end at or before the start wraps into the next day: 23:00 to 1:00 gives 120 - 1380 +
		// 1440 = 120 minutes. An equal start and end gives a full 1440-minute window.
		int minutes = end > start ? end - start : end - start + MINUTES_PER_DAY;
		return new Window(days, start, minutes);
	}

	private static int parseTime(String hour, String minute) {
		// Hours may be up to 99 here; the 24:00 cap below is what limits them.
		int minutes = Integer.parseInt(hour) * 60 + (minute == null ? 0 : Integer.parseInt(minute));
		// Both checks are needed: the cap lets "24:00" through, and the minute check turns away
		// "10:75", which sums to 675 and would otherwise pass.
		return minutes <= MINUTES_PER_DAY && (minute == null || Integer.parseInt(minute) < 60) ? minutes : -1;
	}

	private static Set<DayOfWeek> parseDays(String spec) {
		Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
		for (String part : spec.split(",")) {
			// The -1 limit keeps trailing empty strings, so "mon-" yields an empty end name that
			// day() rejects instead of silently becoming "mon".
			String[] range = part.split("-", -1);
			int from = day(range[0]), to = day(range[range.length - 1]);
			// More than one dash in a part, such as "mon-wed-fri", is invalid.
			if (range.length > 2 || from < 0 || to < 0) return null;
			// Walks forward with wraparound, so "fri-mon" covers Fri, Sat, Sun and Mon. The loop
			// always stops because the index reaches "to" within seven steps.
			for (int i = from; ; i = (i + 1) % 7) {
				// DayOfWeek.of is 1-based with Monday as 1, matching the order of DAYS.
				days.add(DayOfWeek.of(i + 1));
				if (i == to) break;
			}
		}
		return days;
	}

	private static int day(String text) {
		// Only the first three letters count, so "monday" and "mondays" both mean Monday.
		return text.length() < 3 ? -1 : DAYS.indexOf(text.substring(0, 3));
	}

	/**
	 * Whether this map has any play hours configured at all.
	 *
	 * @return true when there are windows to honor
	 */
	public boolean isRestricted() {
		return !windows.isEmpty();
	}

	/**
	 * The entries that were configured, already normalized.
	 *
	 * @return a copied list of the entries
	 */
	public List<String> getEntries() {
		return List.copyOf(entries);
	}

	/**
	 * Whether the map is open at the given time.
	 *
	 * @param time the current server time
	 * @return true when the map is open
	 */
	public boolean isOpen(LocalDateTime time) {
		return windows.isEmpty() || end(time) != null;
	}

	/**
	 * The seconds until this map closes, following windows that chain into each other, at most eight days ahead.
	 * Unbounded when no hours are configured.
	 *
	 * @param time the current server time
	 * @return the seconds until closing
	 */
	public int secondsLeft(LocalDateTime time) {
		if (windows.isEmpty()) return Integer.MAX_VALUE;
		// The eight-day cap stops chaining when windows cover the whole week and the map never
		// closes.
		LocalDateTime limit = time.plusDays(8), closing = time;
		// Each closing moment is fed back in, so a window that ends exactly when another starts
		// (22-24 then 0-2) counts as one stretch.
		for (LocalDateTime end = end(time); end != null && closing.isBefore(limit); ) {
			closing = end;
			end = end(closing);
		}
		return (int) Math.min(Integer.MAX_VALUE, Duration.between(time, closing).toSeconds());
	}

	/**
	 * The first moment this map opens after the given time.
	 *
	 * @param time the current server time
	 * @return the next opening, or the given time when none is found
	 */
	public LocalDateTime nextOpening(LocalDateTime time) {
		LocalDateTime opening = null;
		for (Window window : windows)
			for (int ahead = 0; ahead <= 7; ahead++) {
				LocalDate date = time.toLocalDate().plusDays(ahead);
				LocalDateTime start = date.atStartOfDay().plusMinutes(window.start);
				if (window.days.contains(date.getDayOfWeek()) && start.isAfter(time)) {
					if (opening == null || start.isBefore(opening)) opening = start;
					break;
				}
			}
		return opening == null ? time : opening;
	}

	/**
	 * The moment the currently open window ends.
	 *
	 * @param time the current server time
	 * @return the closing moment, or null when the map is closed
	 */
	private LocalDateTime end(LocalDateTime time) {
		LocalDateTime end = null;
		for (Window window : windows)
			for (int back = 0; back <= 1; back++) {
				LocalDate date = time.toLocalDate().minusDays(back);
				if (!window.days.contains(date.getDayOfWeek())) continue;
				LocalDateTime start = date.atStartOfDay().plusMinutes(window.start);
				LocalDateTime closing = start.plusMinutes(window.minutes);
				// When windows overlap, the latest closing wins.
				if (!time.isBefore(start) && time.isBefore(closing) && (end == null || closing.isAfter(end)))
					end = closing;
			}
		return end;
	}

	private record Window(Set<DayOfWeek> days, int start, int minutes) {}

}
