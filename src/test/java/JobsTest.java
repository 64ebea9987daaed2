/*
 * Exercises each job of the alarm MIDlet end to end: every test starts from Phone.fresh, which
 * deletes the PRO and a record stores and launches the app again, then drives it through its own
 * lists, forms and commands. Each test then checks the screen shown, the parallel per-alarm arrays
 * and the saved store. Phone.form fills the new-alarm form without confirming it, so a test can
 * change options and sound before sending okCommand, while Phone.add confirms at once.
 * Phone.screen waits for the emulator's event queue before reading the current screen, and all
 * times are whole seconds, as Phone.now returns them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.sound.midi.MidiSystem;

import org.junit.Test;

import org.microemu.MIDletBridge;

/**
 * One test for each job the app offers, driven through the MIDlet's own screens and commands as
 * MicroEmulator runs it.
 */
public class JobsTest {

    /**
     * Casts the item at this index to StringItem and joins its label and text with "=", so one
     * info row compares as a single string such as Название=Будни; any other item type there
     * throws ClassCastException.
     */
    static String text(final Form form, final int item) {
        final StringItem stringItem = (StringItem) form.get(item);
        return stringItem.getLabel() + "=" + stringItem.getText();
    }

    @Test
    public void startShowsTheMainMenu() {
        final start app = Phone.fresh();
        final List menu = (List) Phone.screen();
        assertSame(app.mainList, menu);
        assertEquals("Pro Alarm", menu.getTitle());
        // The five menu rows in order; the fourth is a single space.
        final String[] rows = { "Добавить будильник", "Отобразить будильники", "Свернуть", " ", "О проге" };
        assertEquals(rows.length, menu.size());
        for (int i = 0; i < rows.length; ++i) {
            assertEquals(rows[i], menu.getString(i));
        }
        // lastIndex is the index of the last stored alarm, so -1 means none are stored and each
        // add raises it by one.
        assertEquals(-1, app.lastIndex);
        // The icons come from the jar's images, not the 1x1 fallback.
        final Image[] icons = { app.menuIcon, app.activeIcon, app.inactiveIcon, app.alarmIcon };
        for (int i = 0; i < icons.length; ++i) {
            assertEquals(16, icons[i].getWidth());
        }
    }

    @Test
    public void addOneTimeAlarm() throws Exception {
        final start app = Phone.fresh();
        // A day ahead keeps the alarm from falling due while the test runs.
        final long when = Phone.now() + Phone.DAY;
        Phone.form("Нормальный", "Подъём", when);
        assertSame(app.newAlarmForm, Phone.screen());
        assertEquals("Новый будильник", app.newAlarmForm.getTitle());
        // Clearing option 1 is stored as vibrateFlags -1, which the info form later shows as
        // Выключено.
        app.optionsChoice.setSelectedIndex(1, false);
        app.soundChoice.setSelectedIndex(3, true);
        app.commandAction(app.okCommand, app.newAlarmForm);
        assertSame(app.mainList, Phone.screen());
        assertEquals(0, app.lastIndex);
        assertEquals("Подъём", app.names[0]);
        assertEquals(when, app.triggerTimes[0]);
        assertTrue(app.enabledFlags[0]);
        // -1 marks the off state here, and repeatModes -1 marks the one-time type, while the
        // weekday type stores 0.
        assertEquals(-1, app.vibrateFlags[0]);
        assertEquals(3, app.soundIndexes[0]);
        assertEquals(-1, app.repeatModes[0]);
        // OK saves straight away: the PRO store already holds exactly one record.
        assertEquals(1, RecordStore.openRecordStore("PRO", false).getNumRecords());
        // A phone whose lists hand back copies of the row strings still opens the form, and Back
        // leaves it and adds nothing.
        app.handleSelection(new String("Добавить будильник"));
        // Нормальный in typeList is the one-time type, and picking it opens the form.
        app.handleSelection(new String("Нормальный"));
        assertSame(app.newAlarmForm, Phone.screen());
        app.commandAction(app.backCommand, app.newAlarmForm);
        assertSame(app.mainList, Phone.screen());
        // lastIndex stays 0 because Back drops the form without storing anything.
        assertEquals(0, app.lastIndex);
    }

    @Test
    public void addWeekdayAlarm() {
        final start app = Phone.fresh();
        final long base = Phone.now() + Phone.HOUR;
        // Phone.weekday gives the Monday-first index, Sunday being 6, so choosing the weekday two
        // days ahead makes the first matching day base plus two days, at base's time of day.
        Phone.add("По выбранным дням", "Спортзал", base, Phone.weekday(base + 2 * Phone.DAY));
        assertEquals(0, app.lastIndex);
        assertEquals(0, app.repeatModes[0]);
        assertEquals(base + 2 * Phone.DAY, app.triggerTimes[0]);
        assertTrue(app.enabledFlags[0]);
        // Cleared, the enabled option keeps the alarm off.
        Phone.form("По выбранным дням", "Выключенный", base, Phone.weekday(base));
        app.optionsChoice.setSelectedIndex(0, false);
        app.commandAction(app.okCommand, app.newAlarmForm);
        assertFalse(app.enabledFlags[1]);
    }

    @Test
    public void listAlarmsAndShowInfo() {
        final start app = Phone.fresh();
        final long when = Phone.now() + Phone.DAY;
        Phone.form("Нормальный", "Утро", when);
        app.optionsChoice.setSelectedIndex(0, false);
        app.commandAction(app.okCommand, app.newAlarmForm);
        // Days 0 and 4 are Monday and Friday in the Monday-first order, which the info form lists
        // by name below.
        Phone.form("По выбранным дням", "Будни", when, 0, 4);
        app.optionsChoice.setSelectedIndex(1, false);
        app.commandAction(app.okCommand, app.newAlarmForm);
        Phone.pick(app.mainList, "Отобразить будильники");
        final List list = (List) Phone.screen();
        assertEquals("Будильники", list.getTitle());
        // Rows are numbered from 1 and read name, the formatted time from times, then " /0" for
        // these new alarms.
        assertEquals("1. Утро " + app.times[0] + " /0", list.getString(0));
        assertEquals("2. Будни " + app.times[1] + " /0", list.getString(1));
        // The row icon follows enabledFlags: the first alarm had option 0 cleared, so it is off.
        assertSame(app.inactiveIcon, list.getImage(0));
        assertSame(app.activeIcon, list.getImage(1));
        Phone.pick(list, list.getString(1));
        final Form info = (Form) Phone.screen();
        assertEquals("Инфо", info.getTitle());
        assertEquals("Название=Будни", text(info, 0));
        assertEquals("Ближайший запуск=" + app.times[1], text(info, 1));
        assertEquals("Вибро=Выключено", text(info, 2));
        // No sound was chosen for this alarm, so Greeting is the form's starting choice.
        assertEquals("Звук=Greeting", text(info, 3));
        assertEquals("Будильник по заданным дням=Понедельник, Пятница", text(info, 4));
        app.commandAction(app.backCommand, info);
        assertSame(app.alarmList, Phone.screen());
        // Back returns to the same list, with the viewed row still selected.
        assertEquals(1, app.alarmList.getSelectedIndex());
    }

    @Test
    public void switchAlarmOnAndOff() {
        final start app = Phone.fresh();
        Phone.add("Нормальный", "Первый", Phone.now() + Phone.DAY);
        Phone.add("Нормальный", "Второй", Phone.now() + Phone.DAY);
        Phone.pick(app.mainList, "Отобразить будильники");
        app.alarmList.setSelectedIndex(1, true);
        // toggleCommand flips only the selected alarm, swaps that row's icon in place and keeps
        // the selection; a second toggle turns it back on.
        app.commandAction(app.toggleCommand, app.alarmList);
        assertFalse(app.enabledFlags[1]);
        assertTrue(app.enabledFlags[0]);
        assertSame(app.inactiveIcon, app.alarmList.getImage(1));
        assertEquals(1, app.alarmList.getSelectedIndex());
        app.commandAction(app.toggleCommand, app.alarmList);
        assertTrue(app.enabledFlags[1]);
    }

    @Test
    public void deleteAlarm() {
        final start app = Phone.fresh();
        // With no alarm there is no row to delete.
        Phone.pick(app.mainList, "Отобразить будильники");
        // On an empty list, delete must leave lastIndex at -1 and remove nothing.
        app.commandAction(app.deleteCommand, app.alarmList);
        assertEquals(-1, app.lastIndex);
        app.commandAction(app.backCommand, app.alarmList);
        Phone.add("Нормальный", "A", Phone.now() + Phone.DAY);
        Phone.add("Нормальный", "B", Phone.now() + Phone.DAY);
        Phone.add("Нормальный", "C", Phone.now() + Phone.DAY);
        Phone.pick(app.mainList, "Отобразить будильники");
        app.alarmList.setSelectedIndex(2, true);
        app.commandAction(app.deleteCommand, app.alarmList);
        // Deleting the last row, C, lowers lastIndex and moves the selection onto the new last
        // row.
        assertEquals(1, app.lastIndex);
        assertEquals("B", app.names[1]);
        assertEquals(1, app.alarmList.getSelectedIndex());
        app.alarmList.setSelectedIndex(0, true);
        app.commandAction(app.deleteCommand, app.alarmList);
        assertEquals(0, app.lastIndex);
        // Deleting row 0 shifts B down to index 0, so the arrays close the gap.
        assertEquals("B", app.names[0]);
        assertEquals(0, app.alarmList.getSelectedIndex());
    }

    @Test
    public void testAlarm() throws Exception {
        final start app = Phone.fresh();
        final long when = Phone.now() + Phone.DAY;
        Phone.form("Нормальный", "Проба", when);
        app.soundChoice.setSelectedIndex(3, true);
        app.commandAction(app.okCommand, app.newAlarmForm);
        Phone.pick(app.mainList, "Отобразить будильники");
        app.alarmList.setSelectedIndex(0, true);
        // checkCommand rings the selected alarm at once on the alarm form: its icon, its name
        // followed by a newline, and a time item labelled ČAS.
        app.commandAction(app.checkCommand, app.alarmList);
        final Form alarm = (Form) Phone.screen();
        assertEquals("Будильник", alarm.getTitle());
        assertSame(app.alarmIcon, ((ImageItem) alarm.get(0)).getImage());
        assertEquals("Проба\n", ((StringItem) alarm.get(1)).getText());
        assertEquals("ČAS: ", ((StringItem) alarm.get(2)).getLabel());
        assertNotNull(app.player);
        // Every name in soundChoice must match a /mid/<name>.mid resource that javax.sound.midi
        // can parse.
        for (int i = 0; i < app.soundChoice.size(); ++i) {
            assertNotNull(MidiSystem.getSequence(start.class.getResourceAsStream("/mid/" + app.soundChoice.getString(i) + ".mid")));
        }
        app.commandAction(app.offCommand, alarm);
        // Ending a test ring leaves the alarm enabled, with its trigger time unchanged.
        assertTrue(app.enabledFlags[0]);
        assertEquals(when, app.triggerTimes[0]);
        // enabledFlags has a slot at index 100, one past the 100 alarms the list holds, and after
        // Off it is false.
        assertFalse(app.enabledFlags[100]);
    }

    @Test
    public void ringWhenDue() {
        final start app = Phone.fresh();
        // All three alarms are already past due; the first is disabled, so the tick must pass over
        // it.
        Phone.form("Нормальный", "Выключенный", Phone.now() - 120);
        app.optionsChoice.setSelectedIndex(0, false);
        app.commandAction(app.okCommand, app.newAlarmForm);
        Phone.add("Нормальный", "Первый", Phone.now() - 60);
        Phone.add("Нормальный", "Второй", Phone.now() - 30);
        Phone.pick(app.mainList, "Свернуть");
        assertNotNull(app.timerTask);
        // Runs one tick of the timer task on the test thread.
        app.timerTask.run();
        final Form alarm = (Form) Phone.screen();
        assertEquals("Будильник", alarm.getTitle());
        // The earliest enabled due alarm, Первый, is the one that rings.
        assertEquals("Первый\n", ((StringItem) alarm.get(1)).getText());
        assertEquals("Выключенный", app.names[0]);
        assertEquals("Второй", app.names[1]);
        // After the tick the arrays are in this order, and currentIndex, the ringing alarm, is 2.
        assertEquals("Первый", app.names[2]);
        assertEquals(2, app.currentIndex);
    }

    @Test
    public void answerRingingAlarm() {
        final start app = Phone.fresh();
        final long when = Phone.now() - 60;
        Phone.add("Нормальный", "Звонок", when);
        Phone.pick(app.mainList, "Свернуть");
        app.timerTask.run();
        // Snooze moves the trigger 540 seconds on and counts one snooze, keeping the alarm enabled
        // and the timer running.
        app.commandAction(app.snoozeCommand, app.alarmForm);
        assertEquals(when + 540, app.triggerTimes[0]);
        assertEquals(1, app.snoozeCounts[0]);
        assertTrue(app.enabledFlags[0]);
        assertNotNull(app.timer);
        app.commandAction(app.offCommand, app.alarmForm);
        // Off on a one-time alarm disables it.
        assertFalse(app.enabledFlags[0]);
        // Nothing is left to wake for, so the next wake-up is none and the app exits.
        assertTrue(Phone.exited());
    }

    @Test
    public void minimise() {
        final start app = Phone.fresh();
        final long when = Phone.now() + Phone.HOUR;
        Phone.add("Нормальный", "Далёкий", when);
        app.commandAction(app.backCommand, app.mainList);
        // The push alarm is requested 30 seconds before the trigger, in milliseconds: an alarm at
        // T seconds registers (T - 30) * 1000.
        assertEquals((when - 30) * 1000L, Phone.push.alarmMillis);
        // MicroEmulator's push registry refuses, so the app stays and polls.
        assertFalse(Phone.exited());
        assertNotNull(app.timer);
    }

    @Test
    public void launchByPushAlarm() throws Exception {
        start app = Phone.fresh();
        Phone.add("Нормальный", "Далёкий", Phone.now() + Phone.HOUR);
        // With accept set, registration succeeds, so minimising exits the app.
        Phone.push.accept = true;
        Phone.pick(app.mainList, "Свернуть");
        assertTrue(Phone.exited());
        // The a store is the marker left on exit; opening it with create set to false throws if it
        // is missing.
        RecordStore.openRecordStore("a", false).closeRecordStore();
        // Started by hand while the alarm is still an hour away, the app shows the plain menu.
        app = Phone.launch();
        assertSame(app.mainList, Phone.screen());
        // A near alarm, saved by Exit, with the marker made again, makes the next launch act as a
        // push wake-up and show the Haló prompt.
        Phone.add("Нормальный", "Близкий", Phone.now() + 30);
        app.commandAction(app.exitCommand, app.mainList);
        RecordStore.openRecordStore("a", true).closeRecordStore();
        app = Phone.launch();
        final Form halo = (Form) Phone.screen();
        assertEquals("Haló", halo.getTitle());
        assertEquals("Отобразить меню?", ((StringItem) halo.get(1)).getText());
        app.commandAction(app.showMenuCommand, halo);
        // Answering with showMenuCommand stops the timer and shows the main menu.
        assertNull(app.timer);
        assertSame(app.mainList, Phone.screen());
        // Left alone, the first tick sends the app back to the background to poll.
        app.commandAction(app.exitCommand, app.mainList);
        RecordStore.openRecordStore("a", true).closeRecordStore();
        app = Phone.launch();
        // Without an answer, launch sets minimizeOnNextTick; one tick clears it and leaves a timer
        // polling.
        assertTrue(app.minimizeOnNextTick);
        app.timerTask.run();
        assertFalse(app.minimizeOnNextTick);
        assertNotNull(app.timer);
    }

    @Test
    public void aboutAndHelp() {
        final start app = Phone.fresh();
        Phone.pick(app.mainList, "О проге");
        assertSame(app.aboutForm, Phone.screen());
        // The about form's first item carries the version as its label.
        assertEquals("ProAlarm V0.99", ((StringItem) app.aboutForm.get(0)).getLabel());
        app.commandAction(app.helpCommand, app.aboutForm);
        final Form help = (Form) Phone.screen();
        assertEquals("Справка", help.getTitle());
        // menuCommand on the help form goes straight to the main menu.
        app.commandAction(app.menuCommand, help);
        assertSame(app.mainList, Phone.screen());
    }

    @Test
    public void exitKeepsEveryField() {
        final start before = Phone.fresh();
        final long when = Phone.now() + Phone.DAY;
        Phone.form("Нормальный", "Раз", when);
        // Clearing options 0 and 1 makes the first alarm both disabled and without vibration, so
        // non-default values have to survive the round trip.
        before.optionsChoice.setSelectedIndex(0, false);
        before.optionsChoice.setSelectedIndex(1, false);
        before.soundChoice.setSelectedIndex(2, true);
        before.commandAction(before.okCommand, before.newAlarmForm);
        Phone.add("По выбранным дням", "Дни", when, 1, 6);
        before.commandAction(before.exitCommand, before.mainList);
        assertTrue(Phone.exited());
        // launch keeps the record stores, so after reads only what before saved on Exit.
        final start after = Phone.launch();
        assertEquals(1, after.lastIndex);
        for (int i = 0; i <= 1; ++i) {
            assertEquals(before.names[i], after.names[i]);
            assertEquals(before.times[i], after.times[i]);
            assertEquals(before.vibrateFlags[i], after.vibrateFlags[i]);
            assertEquals(before.soundIndexes[i], after.soundIndexes[i]);
            assertEquals(before.enabledFlags[i], after.enabledFlags[i]);
            assertEquals(before.triggerTimes[i], after.triggerTimes[i]);
            assertEquals(before.snoozeCounts[i], after.snoozeCounts[i]);
            assertEquals(before.repeatModes[i], after.repeatModes[i]);
            for (int j = 0; j <= 6; ++j) {
                assertEquals(before.weekdayFlags[i][j], after.weekdayFlags[i][j]);
            }
        }
        assertFalse(after.enabledFlags[0]);
        assertEquals(2, after.soundIndexes[0]);
        // weekdayFlags store 0 for a chosen day, here Sunday at index 6, and -1 for a day not
        // chosen.
        assertEquals(0, after.weekdayFlags[1][6]);
    }

    @Test
    public void resume() throws Exception {
        final start app = Phone.fresh();
        Phone.add("Нормальный", "Проба", Phone.now() + Phone.DAY);
        Phone.pick(app.mainList, "Отобразить будильники");
        app.alarmList.setSelectedIndex(0, true);
        app.commandAction(app.checkCommand, app.alarmList);
        assertNotNull(app.player);
        // Calling startApp again while a test ring plays stops the player and the timer, then
        // shows the about form.
        MIDletBridge.getMIDletAccess(app).startApp();
        assertNull(app.player);
        assertNull(app.timer);
        assertSame(app.aboutForm, Phone.screen());
    }
}
