/*
 * Runs a phone alarm clock that keeps up to 100 alarms in parallel arrays indexed 0..lastIndex,
 * with slot 100 used for scratch copies. The arrays are saved as one record of UTF strings, and at
 * startup they are loaded back. commandAction receives every command from every screen and sends
 * it on to handleSelection, addAlarm, the alarm-list actions or the alarm screen. To leave,
 * scheduleNext registers a push alarm 30 s before the nearest enabled alarm and exits, or keeps a
 * Timer polling in the background. When polling finds an alarm due, fireAlarm shows it, vibrates
 * and plays a MIDI loop. formatTime writes the shared timeText field as a side effect, so callers
 * read timeText right after the call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet is also the CommandListener for every screen, so each screen's commands come back to
 * commandAction, where they are matched by command and displayable instance.
 */
public class start extends MIDlet implements CommandListener {
    Display display;
    /**
     * While true, the next timer tick does no alarm check; it only clears the flag and calls
     * scheduleNext.
     */
    boolean minimizeOnNextTick = false;
    /**
     * Set once the first startApp has built the screens; a later startApp call takes the other
     * branch instead.
     */
    boolean started = false;
    /**
     * Plays the sound of the alarm on screen; fireAlarm creates it, and the alarm-screen branch of
     * commandAction stops and closes it.
     */
    Player player;
    TimerTask timerTask;
    Timer timer;
    List mainList;
    Calendar calendar = Calendar.getInstance();
    Image menuIcon;
    Image activeIcon;
    Image inactiveIcon;
    Image alarmIcon;
    /**
     * Slot of the alarm shown on alarmForm; fireAlarm sets it, and the alarm-screen branch of
     * commandAction reads it.
     */
    int currentIndex;
    /**
     * Written by each formatTime call; addAlarm and setNextRepeat copy it into times right after
     * formatting a trigger.
     */
    String timeText;
    ChoiceGroup soundChoice;
    ChoiceGroup optionsChoice;
    ChoiceGroup weekdayChoice;
    /**
     * True when the weekday type was picked in typeList; addAlarm turns it into repeatModes 0
     * rather than -1.
     */
    boolean repeatByDay = false;
    TextField nameField;
    DateField dateField;
    /**
     * The last argument is the priority that orders the commands in menus.
     */
    Command okCommand = new Command("OK", Command.OK, 1);
    /**
     * backCommand and menuCommand share the BACK type, so commandAction tells them apart by
     * instance; only backCommand takes the first branch.
     */
    Command backCommand = new Command("Назад", Command.BACK, 1);
    Command menuCommand = new Command("Меню", Command.BACK, 1);
    Command exitCommand = new Command("Выход", Command.ITEM, 1);
    Command toggleCommand = new Command("Включить/выключить", Command.ITEM, 1);
    Form newAlarmForm;
    Form aboutForm = new Form("Pro Alarm");
    Form infoForm;
    List typeList;
    Command deleteCommand = new Command("Удалить", Command.ITEM, 1);
    Command offCommand = new Command("Выключить", Command.OK, 1);
    /**
     * Snoozing adds 540 s (9 minutes) to the trigger time and counts the snooze in snoozeCounts.
     */
    Command snoozeCommand = new Command("Posuň o 9 min.", Command.BACK, 1);
    Command checkCommand = new Command("Проверить", Command.ITEM, 1);
    Command showMenuCommand = new Command("Меню", Command.ITEM, 3);
    /**
     * On haloForm only showMenuCommand is acted on, so choosing this command does nothing.
     */
    Command blankCommand = new Command("  ", Command.ITEM, 2);
    Command helpCommand = new Command("Справка", Command.OK, 1);
    Form alarmForm;
    List alarmList;
    Form haloForm;
    // Slots 0..99 hold alarms, slot 100 is a scratch slot
    String[] names;
    /**
     * Display text "HH:MM D-M-YYYY" from formatTime for each slot.
     */
    String[] times;
    /**
     * Vibrate setting per slot: 0 means on, -1 means off; alarm code tests it with "> -1".
     */
    int[] vibrateFlags;
    /**
     * Index into soundChoice, or -1 for no sound.
     */
    int[] soundIndexes;
    /**
     * -1 for a one-shot alarm, 0 for an alarm repeating on the days in weekdayFlags.
     */
    int[] repeatModes;
    boolean[] enabledFlags;
    /**
     * Trigger time in seconds since the epoch, compared with formatTime(new Date()) by the timer.
     */
    long[] triggerTimes;
    /**
     * Snoozes since the last base time; each one added 540 s, which setNextRepeat subtracts again.
     */
    int[] snoozeCounts;
    /**
     * Seven entries per slot, Monday first; 0 marks a chosen day and -1 an unchosen one.
     */
    int[][] weekdayFlags;
    /**
     * Index of the last used slot; -1 means there are no alarms.
     */
    int lastIndex;
    String version = "V0.99";

    /**
     * Used only to persist enabledFlags as "1" or "0".
     */
    public static int toInt(final boolean b) {
        return b ? 1 : 0;
    }

    /**
     * Any stored value other than 1, including a bad value, reads back as disabled.
     */
    public static boolean toBoolean(final int i) {
        return i == 1;
    }

    /**
     * Array length 101 gives alarm slots 0..99 plus scratch slot 100.
     */
    public start() {
        lastIndex = -1;
        names = new String[101];
        times = new String[101];
        vibrateFlags = new int[101];
        soundIndexes = new int[101];
        repeatModes = new int[101];
        enabledFlags = new boolean[101];
        triggerTimes = new long[101];
        snoozeCounts = new int[101];
        weekdayFlags = new int[101][7];
        // Picking a row of an IMPLICIT list sends List.SELECT_COMMAND, which falls through to the
        // displayable checks in commandAction.
        typeList = new List("Какой будильник?", List.IMPLICIT);
    }

    /**
     * Runs the alarm-screen branch of commandAction with okCommand on a fresh form. That branch
     * cuts the vibration with vibrate(1) and stops the player if the alarm in currentIndex has
     * sound. With okCommand it leaves the enabled state and trigger time unchanged and does not
     * call scheduleNext. Callers must set currentIndex first.
     */
    final void dismissAlert() {
        alarmForm = new Form("");
        this.commandAction(this.okCommand, this.alarmForm);
        this.alarmForm = null;
        this.display.flashBacklight(800);
    }

    /**
     * Serialises the whole list as one record: lastIndex, then for each slot name, time text,
     * vibrate, sound, enabled, trigger, snooze count, repeat mode and seven weekday flags, all as
     * UTF strings. loadRecords reads the same order.
     */
    public final void saveRecords() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        RecordStore store = null;
        try {
            // Opening with create true makes an empty store on the first save.
            store = RecordStore.openRecordStore("PRO", true);
            dataOutputStream.writeUTF(String.valueOf(this.lastIndex));
            for (int i = 0; i <= this.lastIndex; ++i) {
                dataOutputStream.writeUTF(this.names[i]);
                dataOutputStream.writeUTF(this.times[i]);
                dataOutputStream.writeUTF(String.valueOf(this.vibrateFlags[i]));
                dataOutputStream.writeUTF(String.valueOf(this.soundIndexes[i]));
                dataOutputStream.writeUTF(String.valueOf(toInt(this.enabledFlags[i])));
                dataOutputStream.writeUTF(String.valueOf(this.triggerTimes[i]));
                dataOutputStream.writeUTF(String.valueOf(this.snoozeCounts[i]));
                dataOutputStream.writeUTF(String.valueOf(this.repeatModes[i]));
                for (int j = 0; j <= 6; ++j) {
                    dataOutputStream.writeUTF(String.valueOf(this.weekdayFlags[i][j]));
                }
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            // The store holds a single record; the first add gets record ID 1, and later saves
            // overwrite that ID.
            if (store.getNumRecords() == 0) {
                store.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                store.setRecord(1, byteArray, 0, byteArray.length);
            }
        }
        catch (Exception e) {
        }
        // Closing runs whether or not writing succeeded; errors here are dropped.
        try {
            store.closeRecordStore();
            dataOutputStream.close();
        }
        catch (Exception e) {
        }
    }

    // Deletes or creates the marker record store "a"
    public static boolean resetStore(final boolean delete) {
        if (delete) {
            try {
                RecordStore.deleteRecordStore("a");
                return true;
            }
            catch (Exception e) {
                return false;
            }
        }
        try {
            RecordStore.openRecordStore("a", true);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads back the record written by saveRecords. If the store is missing, the open with create
     * false throws, so lastIndex keeps its value from the constructor. A number that fails to
     * parse leaves that array entry at its previous value. A failed string read aborts the loop
     * before lastIndex is assigned.
     */
    public final void loadRecords() {
        RecordStore store = null;
        int last = 0;
        try {
            store = RecordStore.openRecordStore("PRO", false);
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // An unreadable count gives -1, so no slots are read.
            last = -1;
            try {
                last = Integer.parseInt(dataInputStream.readUTF());
            }
            catch (Exception e) {}
            for (int i = 0; i <= last; ++i) {
                this.names[i] = dataInputStream.readUTF();
                this.times[i] = dataInputStream.readUTF();
                try {
                    this.vibrateFlags[i] = Integer.parseInt(dataInputStream.readUTF());
                }
                catch (Exception e) {}
                try {
                    this.soundIndexes[i] = Integer.parseInt(dataInputStream.readUTF());
                }
                catch (Exception e) {}
                try {
                    this.enabledFlags[i] = toBoolean(Integer.parseInt(dataInputStream.readUTF()));
                }
                catch (Exception e) {}
                try {
                    this.triggerTimes[i] = Long.parseLong(dataInputStream.readUTF());
                }
                catch (Exception e) {}
                try {
                    this.snoozeCounts[i] = Integer.parseInt(dataInputStream.readUTF());
                }
                catch (Exception e) {}
                try {
                    this.repeatModes[i] = Integer.parseInt(dataInputStream.readUTF());
                }
                catch (Exception e) {}
                for (int j = 0; j <= 6; ++j) {
                    try {
                        this.weekdayFlags[i][j] = Integer.parseInt(dataInputStream.readUTF());
                    }
                    catch (Exception e) {}
                }
            }
            this.lastIndex = last;
        }
        catch (Exception e) {}
        try {
            store.closeRecordStore();
        }
        catch (Exception e) {}
    }

    /**
     * Always cancels any running timer first. Mode 1 then starts a new Timer whose first run comes
     * after period ms and repeats every period ms; any other mode only stops polling.
     */
    public final void scheduleTimer(final int mode, final int period) {
        try {
            this.timer.cancel();
        }
        catch (Exception e) {}
        try {
            this.timerTask.cancel();
        }
        catch (Exception e) {}
        this.timerTask = null;
        this.timer = null;
        if (mode == 1) {
            this.timer = new Timer();
            this.timerTask = new TimerTask() {
                public final void run() {
                    if (!minimizeOnNextTick) {
                        // Seconds since the epoch; formatTime also overwrites timeText here.
                        final long now = formatTime(new Date());
                        for (int i = 0; i <= lastIndex; ++i) {
                            // Only the first enabled alarm that is due is handled per tick,
                            // because of the return below.
                            if (enabledFlags[i] && now >= triggerTimes[i]) {
                                // Move the due alarm to the end of the list via the scratch slot
                                names[100] = names[i];
                                times[100] = times[i];
                                vibrateFlags[100] = vibrateFlags[i];
                                soundIndexes[100] = soundIndexes[i];
                                enabledFlags[100] = enabledFlags[i];
                                triggerTimes[100] = triggerTimes[i];
                                snoozeCounts[100] = snoozeCounts[i];
                                repeatModes[100] = repeatModes[i];
                                for (int j = 0; j <= weekdayFlags[i].length - 1; ++j) {
                                    weekdayFlags[100][j] = weekdayFlags[i][j];
                                }
                                removeAlarm(i);
                                ++lastIndex;
                                names[lastIndex] = names[100];
                                times[lastIndex] = times[100];
                                vibrateFlags[lastIndex] = vibrateFlags[100];
                                soundIndexes[lastIndex] = soundIndexes[100];
                                enabledFlags[lastIndex] = enabledFlags[100];
                                triggerTimes[lastIndex] = triggerTimes[100];
                                snoozeCounts[lastIndex] = snoozeCounts[100];
                                repeatModes[lastIndex] = repeatModes[100];
                                for (int k = 0; k <= weekdayFlags[i].length - 1; ++k) {
                                    weekdayFlags[lastIndex][k] = weekdayFlags[100][k];
                                }
                                // Stops a sound still playing from an earlier alarm before the new
                                // one starts.
                                try {
                                    player.stop();
                                    player.close();
                                }
                                catch (Exception e) {}
                                player = null;
                                fireAlarm(lastIndex);
                                return;
                            }
                        }
                    }
                    else {
                        // Reached on the first tick after the scheduleTimer(1, 2500) call in
                        // startApp.
                        minimizeOnNextTick = false;
                        scheduleNext();
                    }
                }
            };
            this.timer.schedule(this.timerTask, period, period);
        }
    }

    /**
     * Returns false for an index past the end of the group, because the array access throws and is
     * caught.
     */
    public static boolean isSelected(final ChoiceGroup choiceGroup, final int index) {
        final boolean[] flags = new boolean[choiceGroup.size()];
        choiceGroup.getSelectedFlags(flags);
        try {
            return flags[index];
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds a new alarm in the next slot from the new-alarm form fields; when all 100 slots are
     * used it does nothing.
     */
    public final void addAlarm() {
        if (this.lastIndex + 1 <= 99) {
            this.names[++this.lastIndex] = this.nameField.getString();
            // formatTime also sets timeText, which is stored into times two lines below.
            this.triggerTimes[this.lastIndex] = this.formatTime(this.dateField.getDate());
            this.enabledFlags[this.lastIndex] = isSelected(this.optionsChoice, 0);
            this.times[this.lastIndex] = this.timeText;
            this.snoozeCounts[this.lastIndex] = 0;
            if (this.repeatByDay) {
                this.repeatModes[this.lastIndex] = 0;
            }
            else {
                this.repeatModes[this.lastIndex] = -1;
            }
            // Weekday flags are stored even for one-shot alarms; only repeatModes 0 uses them.
            for (int i = 0; i <= 6; ++i) {
                if (isSelected(this.weekdayChoice, i)) {
                    this.weekdayFlags[this.lastIndex][i] = 0;
                }
                else {
                    this.weekdayFlags[this.lastIndex][i] = -1;
                }
            }
            if (isSelected(this.optionsChoice, 1)) {
                this.vibrateFlags[this.lastIndex] = 0;
            }
            else {
                this.vibrateFlags[this.lastIndex] = -1;
            }
            if (isSelected(this.optionsChoice, 2)) {
                this.soundIndexes[this.lastIndex] = this.soundChoice.getSelectedIndex();
            }
            else {
                this.soundIndexes[this.lastIndex] = -1;
            }
            if (this.repeatModes[this.lastIndex] == 0) {
                // The start day counts when its time is still ahead. setNextRepeat enables the
                // alarm when it finds a day, so the enabled option is applied again after it.
                this.setNextRepeat(this.lastIndex, true);
                this.enabledFlags[this.lastIndex] = isSelected(this.optionsChoice, 0);
            }
            // Saves, then reuses the OK-on-aboutForm path of commandAction, which shows mainList.
            this.saveRecords();
            this.commandAction(this.okCommand, this.aboutForm);
        }
    }

    /**
     * Acts on a menu entry's label, so the strings compared here must match those appended to
     * mainList, typeList and handleSelection's own calls. The blank mainList entry matches no
     * branch and does nothing.
     */
    public final void handleSelection(final String s) {
        if (s.equals("Свернуть")) {
            this.scheduleNext();
        }
        else if (s.equals("Добавить будильник")) {
            this.showScreen(this.typeList);
        }
        else if (s.equals("Нормальный") | s.equals("По выбранным дням")) {
            this.repeatByDay = false;
            if (s.equals("По выбранным дням")) {
                this.repeatByDay = true;
            }
            // The form and its items are built anew for each new alarm, so no earlier input
            // carries over; all three options start selected.
            this.dateField = null;
            this.newAlarmForm = null;
            this.soundChoice = new ChoiceGroup("Звук", ChoiceGroup.POPUP);
            this.optionsChoice = new ChoiceGroup("Опции", ChoiceGroup.MULTIPLE);
            this.weekdayChoice = new ChoiceGroup("Выбрать дни", ChoiceGroup.MULTIPLE);
            this.nameField = new TextField("Название", "Будильник", 100, TextField.ANY);
            this.optionsChoice.append("Включен", null);
            this.optionsChoice.append("Вибро", null);
            this.optionsChoice.append("Звук", null);
            this.soundChoice.append("Greeting", null);
            this.soundChoice.append("The Race", null);
            this.soundChoice.append("Old Phone", null);
            this.soundChoice.append("Timer", null);
            this.weekdayChoice.append("Понедельник", null);
            this.weekdayChoice.append("Вторник", null);
            this.weekdayChoice.append("Среда", null);
            this.weekdayChoice.append("Четверг", null);
            this.weekdayChoice.append("Пятница", null);
            this.weekdayChoice.append("Суббота", null);
            this.weekdayChoice.append("Воскресенье", null);
            this.optionsChoice.setSelectedIndex(0, true);
            this.optionsChoice.setSelectedIndex(1, true);
            this.optionsChoice.setSelectedIndex(2, true);
            if (!this.repeatByDay) {
                this.dateField = new DateField("Установи время и дату будильника", DateField.DATE_TIME);
            }
            else {
                this.dateField = new DateField("Начало работы / Время будильника", DateField.DATE_TIME);
            }
            this.dateField.setDate(new Date());
            this.newAlarmForm = new Form("Новый будильник");
            this.newAlarmForm.append(this.dateField);
            this.newAlarmForm.append(this.nameField);
            this.newAlarmForm.append(this.optionsChoice);
            this.newAlarmForm.append(this.soundChoice);
            if (this.repeatByDay) {
                this.newAlarmForm.append(this.weekdayChoice);
            }
            this.newAlarmForm.addCommand(this.okCommand);
            this.newAlarmForm.addCommand(this.backCommand);
            this.showScreen(this.newAlarmForm);
        }
        else if (s.equals("Отобразить будильники")) {
            // Rows are appended in slot order with none skipped, so a row's index equals the slot
            // index used by the check, delete, toggle and info actions. Each row reads "n. name
            // time /snoozes".
            this.alarmList = new List("Будильники", List.IMPLICIT);
            for (int i = 0; i <= this.lastIndex; ++i) {
                if (this.enabledFlags[i]) {
                    this.alarmList.append(new StringBuffer().append(i + 1).append(". ").append(this.names[i]).append(" ").append(this.times[i]).append(" /").append(this.snoozeCounts[i]).toString(), this.activeIcon);
                }
                else {
                    this.alarmList.append(new StringBuffer().append(i + 1).append(". ").append(this.names[i]).append(" ").append(this.times[i]).append(" /").append(this.snoozeCounts[i]).toString(), this.inactiveIcon);
                }
            }
            this.alarmList.addCommand(this.backCommand);
            this.alarmList.addCommand(this.toggleCommand);
            this.alarmList.addCommand(this.deleteCommand);
            this.alarmList.addCommand(this.checkCommand);
            this.showScreen(this.alarmList);
        }
        else if (s.equals("О проге")) {
            this.aboutForm.setCommandListener(this);
            this.display.setCurrent(this.aboutForm);
        }
    }

    // Registers a push alarm for the nearest enabled alarm and exits, or keeps running in the background
    public final void scheduleNext() {
        // Finds the enabled alarm with the smallest trigger; on ties the lower slot is kept.
        int count = 0;
        int nearest = -1;
        final Date date = new Date();
        for (int i = 0; i <= this.lastIndex; ++i) {
            if (this.enabledFlags[i]) {
                ++count;
                if (nearest == -1 || this.triggerTimes[nearest] > this.triggerTimes[i]) {
                    nearest = i;
                }
            }
        }
        if (count == 0) {
            this.exitApp();
        }
        else {
            // Example: now 1000 s and trigger 1200 s. Since 1200 > 1120, the push fires at 1170 s
            // (given in ms), the marker store is created, and the app exits. With trigger 1100 s
            // it stays in the background and polls every 35.5 s.
            if (this.triggerTimes[nearest] > date.getTime() / 1000L + 120L) {
                System.out.println("PUSH");
                try {
                    PushRegistry.registerAlarm("start", (this.triggerTimes[nearest] - 30L) * 1000L);
                    resetStore(false);
                    this.exitApp();
                }
                catch (Exception e) {
                    this.saveRecords();
                    this.scheduleTimer(1, 35500);
                    // setCurrent(null) asks the platform to move the app to the background while
                    // the Timer keeps running.
                    this.display.setCurrent(null);
                }
            }
            else {
                System.out.println("ZMENSI");
                this.saveRecords();
                this.scheduleTimer(1, 35500);
                this.display.setCurrent(null);
            }
        }
    }

    /**
     * Shifts every later slot down by one. The old last slot keeps its values but lies past
     * lastIndex and is ignored.
     */
    public final void removeAlarm(final int index) {
        --this.lastIndex;
        for (int i = index; i <= this.lastIndex; ++i) {
            this.names[i] = this.names[i + 1];
            this.times[i] = this.times[i + 1];
            this.vibrateFlags[i] = this.vibrateFlags[i + 1];
            this.soundIndexes[i] = this.soundIndexes[i + 1];
            this.enabledFlags[i] = this.enabledFlags[i + 1];
            this.triggerTimes[i] = this.triggerTimes[i + 1];
            this.snoozeCounts[i] = this.snoozeCounts[i + 1];
            this.repeatModes[i] = this.repeatModes[i + 1];
            for (int j = 0; j <= 6; ++j) {
                this.weekdayFlags[i][j] = this.weekdayFlags[i + 1][j];
            }
        }
    }

    /**
     * Saves before notifying, so the list at exit is what the next launch loads.
     */
    public final void exitApp() {
        this.saveRecords();
        try {
            this.notifyDestroyed();
        }
        catch (Exception e) {}
    }

    // Moves a weekday alarm to the next selected day, undoing any snooze offset
    final void setNextRepeat(final int index, final boolean includeStartDay) {
        final Calendar candidateDay = Calendar.getInstance();
        final long dayMillis = 86400000L;
        final long baseTime = this.triggerTimes[index] - 540 * this.snoozeCounts[index];
        this.snoozeCounts[index] = 0;
        this.triggerTimes[index] = baseTime;
        long millis = baseTime * 1000L;
        // When the start day may count and its time is still ahead, stepping back one day makes
        // the first loop step land on the start day itself.
        if (includeStartDay & millis > new Date().getTime()) {
            millis -= dayMillis;
        }
        // Tries up to seven following days at the same time of day.
        for (int i = 0; i <= 6; ++i) {
            millis += dayMillis;
            candidateDay.setTime(new Date(millis));
            // DAY_OF_WEEK runs from Sunday 1 to Saturday 7. Subtracting 2 maps Monday to 0 through
            // Saturday to 5, and Sunday's -1 becomes 6, matching the Monday-first weekdayFlags.
            // For example, with Monday and Friday chosen and a base time on Wednesday that has
            // passed, Thursday is skipped and Friday is taken.
            int weekday = candidateDay.get(Calendar.DAY_OF_WEEK) - 2;
            if (weekday < 0) {
                weekday = 6;
            }
            int found = 0;
            int j = 0;
            while (j <= 6) {
                if (weekday == j & this.weekdayFlags[index][j] == 0) {
                    found = 1;
                    // formatTime also refreshes timeText, copied to times right after.
                    this.triggerTimes[index] = this.formatTime(new Date(millis));
                    this.enabledFlags[index] = true;
                    this.times[index] = this.timeText;
                    break;
                }
                ++j;
            }
            if (found != 0) {
                return;
            }
        }
    }

    /**
     * Every screen shown this way sends its commands back to commandAction.
     */
    final void showScreen(final Displayable current) {
        this.display.setCurrent(current);
        current.setCommandListener(this);
    }

    /**
     * Sets up and shows the main menu only on the first call, and only when PushRegistry exists.
     * Any other call cancels polling, silences the current alarm through dismissAlert and shows
     * the about form.
     */
    protected final void startApp() throws MIDletStateChangeException {
        boolean pushSupported = true;
        try {
            Class.forName("javax.microedition.io.PushRegistry");
        }
        catch (Exception e) {
            pushSupported = false;
            System.out.println("Chyba - javax.microedition.io.PushRegistry");
            System.out.println("Протестировано на SE - K500, K700, W800 и переведено с помощью Z-R Т10 :)");
            System.out.println("---The--End---");
            this.exitApp();
        }
        if (!this.started & pushSupported) {
            this.loadRecords();
            try {
                // A missing icon resource is replaced by a blank 1×1 image.
                this.menuIcon = Image.createImage("/a");
            }
            catch (Exception e) {
                this.menuIcon = Image.createImage(1, 1);
            }
            try {
                this.activeIcon = Image.createImage("/b");
            }
            catch (Exception e) {
                this.activeIcon = Image.createImage(1, 1);
            }
            try {
                this.inactiveIcon = Image.createImage("/c");
            }
            catch (Exception e) {
                this.inactiveIcon = Image.createImage(1, 1);
            }
            try {
                this.alarmIcon = Image.createImage("/d");
            }
            catch (Exception e) {
                this.alarmIcon = Image.createImage(1, 1);
            }
            // fireAlarm builds MIDI resource paths from these labels, and the info screen reads
            // them, so the order must match the one used in handleSelection.
            this.soundChoice = new ChoiceGroup("Звук", ChoiceGroup.POPUP);
            this.soundChoice.append("Greeting", null);
            this.soundChoice.append("The Race", null);
            this.soundChoice.append("Old Phone", null);
            this.soundChoice.append("Timer", null);
            this.display = Display.getDisplay(this);
            this.aboutForm.append(new StringItem(new StringBuffer().append("ProAlarm ").append(this.version).toString(), " "));
            this.aboutForm.append("\n Vyrobil Jan Novák\n");
            this.aboutForm.append(" http://proalarm.example\n");
            this.aboutForm.append(" icq: 123-456-789\n");
            this.aboutForm.addCommand(this.menuCommand);
            this.aboutForm.addCommand(this.helpCommand);
            this.typeList.append("Нормальный", this.menuIcon);
            this.typeList.append("По выбранным дням", this.menuIcon);
            this.typeList.addCommand(this.backCommand);
            this.typeList.addCommand(this.okCommand);
            this.mainList = new List("Pro Alarm", List.IMPLICIT);
            this.mainList.append("Добавить будильник", this.menuIcon);
            this.mainList.append("Отобразить будильники", this.menuIcon);
            this.mainList.append("Свернуть", this.menuIcon);
            // The blank entry spaces the menu; handleSelection ignores it.
            this.mainList.append(" ", null);
            this.mainList.append("О проге", this.menuIcon);
            this.mainList.addCommand(this.okCommand);
            this.mainList.addCommand(this.backCommand);
            this.mainList.addCommand(this.exitCommand);
            this.mainList.setCommandListener(this);
            this.display.setCurrent(this.mainList);
            this.started = true;
            // Deleting "a" succeeds only if scheduleNext created it before exiting after
            // registering a push alarm 30 s before the nearest enabled alarm. This launch came
            // from that alarm only if such an alarm is now within 120 s; a manual start finds no
            // store or no alarm that near and gets the plain main menu.
            boolean due = false;
            for (int i = 0; i <= this.lastIndex; ++i) {
                // The 120 s window matches the threshold in scheduleNext and covers the push set
                // 30 s before the alarm.
                if (this.enabledFlags[i] & this.triggerTimes[i] <= new Date().getTime() / 1000L + 120L) {
                    due = true;
                }
            }
            // The non-short-circuit & always runs resetStore(true), so the marker is removed on
            // every launch whether or not an alarm is due.
            if (resetStore(true) & due) {
                this.haloForm = new Form("Haló");
                this.haloForm.append(this.menuIcon);
                this.haloForm.append("Отобразить меню?");
                this.haloForm.addCommand(this.showMenuCommand);
                this.haloForm.addCommand(this.blankCommand);
                this.showScreen(this.haloForm);
                // With minimizeOnNextTick set, the first tick 2.5 s later only clears the flag and
                // calls scheduleNext, which keeps the app in the background until the alarm is
                // due.
                this.minimizeOnNextTick = true;
                this.scheduleTimer(1, 2500);
            }
        }
        else {
            // Cancels polling before the alarm screen is cleared, so no tick fires an alarm during
            // the switch.
            this.scheduleTimer(0, 0);
            this.dismissAlert();
            this.handleSelection("О проге");
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
    }

    /**
     * Branch order matters: back first, then haloForm and alarmForm by screen, then the alarm-list
     * commands by command, before the generic OK/menu branch. OK on typeList or newAlarmForm is
     * caught by its own screen branch before the generic branch. The IMPLICIT lists'
     * SELECT_COMMAND falls through to the screen checks at the end.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command.equals(this.backCommand)) {
            if (displayable.equals(this.mainList)) {
                this.scheduleNext();
            }
            else if (displayable.equals(this.newAlarmForm) | displayable.equals(this.alarmList)) {
                this.commandAction(this.okCommand, this.aboutForm);
            }
            else if (displayable.equals(this.typeList)) {
                this.showScreen(this.mainList);
            }
            else if (displayable.equals(this.infoForm)) {
                // Rebuilds the alarm list and restores the row that was open before the info
                // screen.
                final int selectedIndex = this.alarmList.getSelectedIndex();
                this.handleSelection("Отобразить будильники");
                this.alarmList.setSelectedIndex(selectedIndex, true);
            }
        }
        else if (displayable.equals(this.haloForm)) {
            if (command.equals(this.showMenuCommand)) {
                // Stops the 2.5 s minimizing timer so the app stays in front.
                this.scheduleTimer(0, 0);
                this.commandAction(this.okCommand, this.aboutForm);
            }
        }
        else if (displayable.equals(this.alarmForm)) {
            // vibrate(1) replaces the 25 s vibration started by fireAlarm.
            if (this.vibrateFlags[this.currentIndex] > -1) {
                this.display.vibrate(1);
            }
            if (this.soundIndexes[this.currentIndex] > -1) {
                try {
                    this.player.stop();
                    this.player.close();
                }
                catch (Exception e) {}
            }
            // Only offCommand reaches here. It disables the alarm, and for a weekday alarm
            // setNextRepeat moves it to the next chosen day after the fire time and enables it
            // again.
            if (!command.equals(this.snoozeCommand) & !command.equals(this.okCommand)) {
                this.enabledFlags[this.currentIndex] = false;
                if (this.repeatModes[this.currentIndex] != -1) {
                    System.out.println("OPAK");
                    this.setNextRepeat(this.currentIndex, false);
                }
            }
            else if (!command.equals(this.okCommand)) {
                // Snooze: 540 s later; setNextRepeat later subtracts 540 × snoozeCounts to find
                // the base time.
                this.triggerTimes[this.currentIndex] += 60 * 9;
                ++this.snoozeCounts[this.currentIndex];
            }
            this.player = null;
            this.display.flashBacklight(0);
            // OK comes only from dismissAlert and leaves scheduling to its caller.
            if (!command.equals(this.okCommand)) {
                this.scheduleNext();
            }
        }
        else if (command.equals(this.checkCommand)) {
            // The test alarm runs from a copy in slot 100 with repeat -1. Off or snooze changes
            // only that copy, which scheduleNext never reads because it lies past lastIndex.
            final int selectedIndex = this.alarmList.getSelectedIndex();
            if (selectedIndex >= 0) {
                this.names[100] = this.names[selectedIndex];
                this.times[100] = this.times[selectedIndex];
                this.vibrateFlags[100] = this.vibrateFlags[selectedIndex];
                this.soundIndexes[100] = this.soundIndexes[selectedIndex];
                this.enabledFlags[100] = this.enabledFlags[selectedIndex];
                this.triggerTimes[100] = this.triggerTimes[selectedIndex];
                this.repeatModes[100] = -1;
                this.snoozeCounts[100] = 0;
                this.fireAlarm(100);
            }
        }
        else if (displayable.equals(this.typeList)) {
            this.handleSelection(this.typeList.getString(this.typeList.getSelectedIndex()));
        }
        else if (command.equals(this.deleteCommand)) {
            // After the removal, selects the row above. For the first row that index is -1 and the
            // call throws, so the same index is tried; on an empty list that also throws and is
            // ignored.
            final int selectedIndex = this.alarmList.getSelectedIndex();
            if (selectedIndex < 0) {
                return;
            }
            this.removeAlarm(selectedIndex);
            this.handleSelection("Отобразить будильники");
            try {
                this.alarmList.setSelectedIndex(selectedIndex - 1, true);
            }
            catch (Exception e) {
                try {
                    this.alarmList.setSelectedIndex(selectedIndex, true);
                }
                catch (Exception ignored) {}
            }
        }
        else if (command.equals(this.toggleCommand)) {
            final int selectedIndex = this.alarmList.getSelectedIndex();
            if (selectedIndex < 0) {
                return;
            }
            // Only the flag flips; the trigger time is not recomputed.
            if (this.enabledFlags[selectedIndex]) {
                this.enabledFlags[selectedIndex] = false;
            }
            else {
                this.enabledFlags[selectedIndex] = true;
            }
            this.handleSelection("Отобразить будильники");
            this.alarmList.setSelectedIndex(selectedIndex, true);
        }
        else if (displayable.equals(this.newAlarmForm)) {
            this.addAlarm();
        }
        else if (command.equals(this.exitCommand)) {
            this.exitApp();
        }
        else if ((command.equals(this.menuCommand) | command.equals(this.okCommand)) & !displayable.equals(this.mainList)) {
            this.showScreen(this.mainList);
        }
        else if (displayable.equals(this.aboutForm) & !command.equals(this.okCommand)) {
            this.infoForm = null;
            (this.infoForm = new Form("Справка")).append("Чтобы программа запускалась автоматически надо в разрешениях \"Автоматический запуск\" изменить на \"Никогда не спрашивать\"");
            this.infoForm.append("Звуки будильников будут играть только если в настройках телефона ...(walkman...)\n");
            this.infoForm.append("За две минуты до запуска будильника программа запускается и сворачивается");
            this.infoForm.append("Прога не может запускаться при выключенном телефоне !!!");
            this.infoForm.addCommand(this.menuCommand);
            this.showScreen(this.infoForm);
        }
        else if (displayable.equals(this.alarmList)) {
            final int selectedIndex = this.alarmList.getSelectedIndex();
            if (selectedIndex != -1) {
                this.infoForm = null;
                (this.infoForm = new Form("Инфо")).append(new StringItem("Название", this.names[selectedIndex]));
                if (this.repeatModes[selectedIndex] == -1) {
                    this.infoForm.append(new StringItem("Время запуска", this.times[selectedIndex]));
                }
                else {
                    this.infoForm.append(new StringItem("Ближайший запуск", this.times[selectedIndex]));
                }
                if (this.vibrateFlags[selectedIndex] != -1) {
                    this.infoForm.append(new StringItem("Вибро", "Включен"));
                }
                else {
                    this.infoForm.append(new StringItem("Вибро", "Выключено"));
                }
                if (this.soundIndexes[selectedIndex] != -1) {
                    this.infoForm.append(new StringItem("Звук", this.soundChoice.getString(this.soundIndexes[selectedIndex])));
                }
                else {
                    this.infoForm.append(new StringItem("Звуки", "Выключено"));
                }
                if (this.repeatModes[selectedIndex] != -1) {
                    String s = "";
                    final String[] dayNames = { "Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота", "Воскресенье" };
                    for (int i = 0; i <= 6; ++i) {
                        if (this.weekdayFlags[selectedIndex][i] != -1) {
                            s = new StringBuffer().append(s).append(dayNames[i]).append(", ").toString();
                        }
                    }
                    try {
                        // Drops the trailing ", ". With no day chosen the string is empty,
                        // substring(0, -2) throws, and the fallback label is shown.
                        s = s.substring(0, s.length() - 2);
                    }
                    catch (Exception e) {
                        s = "<žiadny deň>";
                    }
                    this.infoForm.append(new StringItem("Будильник по заданным дням", s));
                }
                else {
                    this.infoForm.append(new StringItem("Пропущенный будильник", ""));
                }
                this.infoForm.addCommand(this.backCommand);
                this.showScreen(this.infoForm);
            }
        }
        else if (displayable.equals(this.mainList)) {
            // SELECT_COMMAND or OK on the main menu passes the chosen row's label to
            // handleSelection.
            this.handleSelection(this.mainList.getString(this.mainList.getSelectedIndex()));
        }
    }

    // Stores the "HH:MM D-M-YYYY" text in timeText and returns the time in seconds
    public final long formatTime(final Date date) {
        this.calendar.setTime(date);
        final String[] parts = new String[7];
        parts[0] = "";
        parts[1] = String.valueOf(this.calendar.get(Calendar.HOUR_OF_DAY));
        parts[2] = String.valueOf(this.calendar.get(Calendar.MINUTE));
        parts[3] = String.valueOf(this.calendar.get(Calendar.SECOND));
        parts[5] = String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH));
        parts[4] = String.valueOf(this.calendar.get(Calendar.MONTH));
        parts[6] = String.valueOf(this.calendar.get(Calendar.YEAR));
        for (int i = 1; i <= 4; ++i) {
            if (parts[i].length() == 1) {
                parts[i] = new StringBuffer().append("0").append(parts[i]).toString();
            }
        }
        this.timeText = new StringBuffer().append(parts[1]).append(":").append(parts[2]).append(" ").append(parts[5]).append("-").append(Integer.parseInt(parts[4]) + 1).append("-").append(parts[6]).toString();
        return date.getTime() / 1000L;
    }

    /**
     * Sets currentIndex before dismissAlert, because dismissAlert reads the flags of that slot to
     * decide what to stop.
     */
    public final void fireAlarm(final int currentIndex) {
        this.currentIndex = currentIndex;
        this.dismissAlert();
        this.alarmForm = new Form("Будильник");
        this.display.setCurrent(this.alarmForm);
        this.alarmForm.append(this.alarmIcon);
        if (this.vibrateFlags[currentIndex] > -1) {
            this.display.vibrate(25000);
        }
        if (this.soundIndexes[currentIndex] > -1) {
            try {
                this.player = null;
                // Loads "/mid/<sound label>.mid"; if the resource is missing or playback fails,
                // the alarm continues silently.
                this.player = Manager.createPlayer(this.getClass().getResourceAsStream(new StringBuffer().append("/mid/").append(this.soundChoice.getString(this.soundIndexes[currentIndex])).append(".mid").toString()), "audio/midi");
                try {
                    this.player.setLoopCount(999);
                }
                catch (Exception e) {}
                this.player.start();
            }
            catch (Exception e) {}
        }
        this.display.flashBacklight(25000);
        this.alarmForm.append(new StringBuffer().append(this.names[currentIndex]).append("\n").toString());
        // Refreshes timeText with the current time; the text before the first space is "HH:MM".
        this.formatTime(new Date());
        final String clock = this.timeText.substring(0, this.timeText.indexOf(" "));
        this.alarmForm.append(new StringItem("ČAS: ", clock));
        this.alarmForm.addCommand(this.offCommand);
        this.alarmForm.addCommand(this.snoozeCommand);
        this.alarmForm.setCommandListener(this);
    }
}
