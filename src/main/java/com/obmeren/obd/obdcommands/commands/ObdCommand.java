package com.obmeren.obd.obdcommands.commands;

import android.content.Context;

import com.obmeren.obd.obdcommands.R;
import com.obmeren.obd.obdcommands.enums.ObdProtocol;
import com.obmeren.obd.obdcommands.exceptions.BusInitException;
import com.obmeren.obd.obdcommands.exceptions.EmptyResponseException;
import com.obmeren.obd.obdcommands.exceptions.MisunderstoodCommandException;
import com.obmeren.obd.obdcommands.exceptions.NoDataException;
import com.obmeren.obd.obdcommands.exceptions.NonNumericResponseException;
import com.obmeren.obd.obdcommands.exceptions.ReadProtocolException;
import com.obmeren.obd.obdcommands.exceptions.ResponseException;
import com.obmeren.obd.obdcommands.exceptions.StoppedException;
import com.obmeren.obd.obdcommands.exceptions.UnableToConnectException;
import com.obmeren.obd.obdcommands.exceptions.UnknownErrorException;
import com.obmeren.obd.obdcommands.exceptions.UnsupportedCommandException;
import com.obmeren.obd.obdcommands.session.Session;
import com.obmeren.obd.obdcommands.utils.AppContext;
import com.obmeren.obd.obdcommands.utils.CmdLogger;
import com.obmeren.obd.obdcommands.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringBufferInputStream;
import java.util.ArrayList;

/**
 * <p>
 * Base abstract command.
 * </p>
 * <p>
 * Implementing a command is as easy as extending this class and
 * optionally implementing the following methods:
 * <ul>
 * <li>{@link #performCalculations} if we are going to perform
 * calculations with the response data, here is the place.</li>
 * <li>{@link #getFormattedResult} if we want to format how the
 * data will look like.</li>
 * <li>{@link #getName} we can set the name of this command. If not
 * overridden, the simple class name is returned.</li>
 * </ul>
 * </p>
 */
public abstract class ObdCommand implements ObdCommandResult {

    /**
     * Error classes to be tested in order
     */
    private final ResponseException[] ERROR_RESPONSE_EXCEPTIONS = {
            new UnableToConnectException(),
            new BusInitException(),
            new MisunderstoodCommandException(),
            new NoDataException(),
            new StoppedException(),
            new UnknownErrorException(),
            new UnsupportedCommandException(),
            new EmptyResponseException()
    };

    protected String rawData;
    protected ArrayList<Integer> buffer;
    protected String cmd;
    protected ResponseException thrownException;
    private long start;
    private long end;
    /**
     * Shared by every command. Null, zero or a negative value means no pause before sending and
     * none before reading.
     */
    protected static Long responseDelayInMs;

    /**
     * <p>Constructor for ObdCommand.</p>
     */
    ObdCommand() {
        // The cast selects the String constructor, because a bare null would be ambiguous with the
        // copy constructor.
        this((String) null);
    }

    /**
     * <p>Constructor for ObdCommand.</p>
     *
     * @param command a {@link String} object.
     */
    public ObdCommand(String command) {
        buffer = null;
        cmd = null;
        rawData = null;
        thrownException = null;
        this.cmd = command;
        this.buffer = new ArrayList<>();
    }

    /**
     * <p>Constructor for ObdCommand.</p>
     *
     * @param other a {@link ObdCommand} object.
     */
    public ObdCommand(ObdCommand other) {
        // Copies only the command text. The new command gets an empty buffer and no raw data or
        // exception.
        this(other.cmd);
    }

    /**
     * Change mode of command from 1 to 2
     * only works in OBD modes
     */
    public void switchToMode2() {
        // Needs a command of at least two characters that starts with "01". For example, "01 0C"
        // becomes "02 0C".
        if (!this.cmd.substring(0, 2).equals("01"))
            throw new IllegalStateException("Command can't be switched into Mode 2");

        this.cmd = "02" + this.cmd.substring(2);
    }

    /**
     * <p>
     * Sends the OBD-II request and deals with the response.
     * </p>
     * <p>
     * This method CAN be overriden in fact, used by the
     * {@link com.obmeren.obd.obdcommands.commands.ObdMultiCommand}.
     * </p>
     *
     * @param in  a {@link InputStream} object.
     * @param out a {@link OutputStream} object.
     * @throws IOException          if any.
     * @throws InterruptedException if any.
     */
    public void run(InputStream in, OutputStream out) throws IOException,
            InterruptedException {
        // Locking on the class serialises every command, so a request and its response are never
        // interleaved with another command on the same streams. Start and end include both delays.
        synchronized (ObdCommand.class) {
            start = System.currentTimeMillis();

            if (responseDelayInMs != null && responseDelayInMs > 0)
                Thread.sleep(responseDelayInMs);

            sendCommand(out);

            if (responseDelayInMs != null && responseDelayInMs > 0)
                Thread.sleep(responseDelayInMs);

            readResult(in);

            end = System.currentTimeMillis();
        }
    }

    protected void sendCommand(OutputStream out) throws IOException, InterruptedException {
        // The carriage return terminates the command line.
        out.write((cmd + "\r").getBytes());
        out.flush();

        Logger.log("#sendCommand -> " + getName() + ": " + cmd);
    }

    protected void resendCommand(OutputStream out) throws IOException, InterruptedException {
        // Writes only the terminator, not the command text, then waits the shared delay.
        out.write("\r".getBytes());
        out.flush();

        if (responseDelayInMs != null && responseDelayInMs > 0)
            Thread.sleep(responseDelayInMs);
    }

    /**
     * <p>readResult.</p>
     *
     * @param in a {@link InputStream} object.
     * @throws IOException if any.
     */
    public void readResult(InputStream in) throws IOException {
        // Order matters here. The ECU line and headers must be isolated before the error check,
        // and the buffer is filled only after errors are ruled out, since fillBuffer rejects any
        // non-hex text.
        readRawData(in);
        writeCmdLogs();
        cleanResponse(rawData);
        findProperEcuResponseLine();
        removeHeaders();

        checkForErrors();
        fillBuffer();

        performCalculations();

        Logger.log("#readResult -> " + getName() + ": rawData = " + rawData);
    }

    protected void writeCmdLogs() {
        CmdLogger.log(AppContext.getContext(), cmd + "\r\n" + rawData);
    }

    /**
     * Reads until the '>' prompt or the end of the stream, and the prompt is not kept. Because
     * read() is narrowed to a byte, a 0xFF byte also equals -1 and ends the loop.
     */
    protected void readRawData(InputStream in) throws IOException {
        byte b;
        StringBuilder res = new StringBuilder();

        while ((b = (byte) in.read()) != -1) {
            char c = (char) b;
            if (c == '>')
                break;
            res.append(c);
        }
        rawData = res.toString();

        Logger.log("#readRawData -> " + getName() + ": " + res);
    }

    public void cleanResponse(String response) {
        // Clears the error of a previous run so it does not carry into this one.
        thrownException = null;

        rawData = response.replaceAll("SEARCHING", "");
        rawData = rawData.replaceAll("\\.", "");
        rawData = rawData.replaceAll(" ", "");

        // Strips the echoed command, ignoring case. Example: cmd "01 0C" with the response "01
        // 0C", CR, "41 0C 1A F8" leaves CR + "410C1AF8". The next step removes the CR.
        String cmdSearchStr = cmd.replaceAll("\\s", "");
        if (rawData.length() >= cmdSearchStr.length() &&
                rawData.substring(0, cmdSearchStr.length()).equalsIgnoreCase(cmdSearchStr)) {
            rawData = rawData.substring(cmdSearchStr.length());
        }

        // Only the first line break is removed. Later ones still separate the ECU lines.
        if (!rawData.isEmpty() && (rawData.startsWith("\r\n") || rawData.startsWith("\r") || rawData.startsWith("\n")))
            rawData = rawData.replaceFirst("\r\n|\r|\n", "");

        Logger.log("#readRawData -> " + getName() + ": " + rawData);
    }

    protected void findProperEcuResponseLine() {
        // Keep the response line whose header carries the active ECU id.
        String[] rawPrimaryDataArr = rawData.split("\r\n|\r|\n");

        ObdProtocol protocol = Session.getInstance().getProtocol();

        // The ECU id is read from characters 4-5 for non-CAN protocols, 0-2 for the four listed
        // CAN protocols, and 0-7 for any other CAN protocol.
        if (!protocol.isCanProtocol()) {
            rawData = matchLinesWithEcuId(rawPrimaryDataArr, 4, 6);
            return;
        } else if (protocol == ObdProtocol.ISO_15765_4_CAN ||
                protocol == ObdProtocol.ISO_15765_4_CAN_C ||
                protocol == ObdProtocol.USER1_CAN ||
                protocol == ObdProtocol.USER2_CAN) {
            rawData = matchLinesWithEcuId(rawPrimaryDataArr, 0, 3);
            return;
        } else {
            rawData = matchLinesWithEcuId(rawPrimaryDataArr, 0, 8);
        }
    }

    /**
     * Returns the first line with the active ECU id in the given range, skipping lines that are
     * too short. With no match, no lines give "" and a single line is returned as is. Several
     * lines give the first one and record a ReadProtocolException, which checkForErrors throws
     * later.
     */
    protected String matchLinesWithEcuId(String[] lines, int startIndex, int endIndex) {
        String activeEcuId = Session.getInstance().getActiveEcu().getId();

        for (String line : lines) {
            if (line.length() >= endIndex && line.substring(startIndex, endIndex).equalsIgnoreCase(activeEcuId)) {
                return line;
            }
        }

        if (lines.length == 0) {
            return "";
        }

        if (lines.length == 1) {
            return lines[0];
        }

        Logger.log("#matchLinesWithEcuId() -> " + getName() + ": ecu response has not ECU id");
        thrownException = new ReadProtocolException();

        return lines[0];
    }

    protected void removeHeaders() {
        String responseCommand;

        // The expected reply replaces the mode's leading 0 with 4, so "01 0C" becomes "410C".
        // Commands not starting with 0 leave rawData untouched, and an empty command makes
        // substring throw.
        String responseCommandStr = cmd.replaceAll("\\s", "").toUpperCase();

        String firstSymbol = responseCommandStr.substring(0, 1);
        if (!firstSymbol.equals("0")) {
            Logger.log("#removeHeaders() -> " + getName() + "; Warning! First symbol in command is not 0");
            return;
        }
        responseCommand = "4" + responseCommandStr.substring(1);
        Logger.log("#removeHeaders() responseCommand: " + responseCommand);

        // Records the error instead of throwing it. checkForErrors raises it only if no more
        // specific error matches.
        if (Session.getInstance() == null) {
            Logger.log("#removeHeaders() -> Warning! Session is null");
            thrownException = new ReadProtocolException();
            return;
        }

        if (Session.getInstance().getProtocol().isCanProtocol()) {
            removeCanHeaders(responseCommand);
        } else {
            removeNonCanHeaders(responseCommand);
        }
    }

    protected void removeCanHeaders(String responseCmd) {
        ObdProtocol protocol = Session.getInstance().getProtocol();

        // Everything before the first occurrence of the reply is dropped. A small index only logs
        // a warning and never rejects the line.
        int index = rawData.toUpperCase().indexOf(responseCmd);

        if (index < 0) {
            Logger.log("#removeCanHeaders() -> Can't find response command in response."); //rawData doesn't has response command
            thrownException = new ReadProtocolException();
            return;
        }

        if (protocol == ObdProtocol.ISO_15765_4_CAN ||
                protocol == ObdProtocol.ISO_15765_4_CAN_C ||
                protocol == ObdProtocol.USER1_CAN ||
                protocol == ObdProtocol.USER2_CAN) {
            if (index < 5) {
                Logger.log("11 bit potential warning!");
            }
        } else {
            if (index < 10) {
                Logger.log("29 bit potential warning!");
            }
        }

        rawData = rawData.substring(index);
    }

    protected void removeNonCanHeaders(String responseCmd) {
        int index = rawData.toUpperCase().indexOf(responseCmd);

        if (index < 0) {
            Logger.log("#removeCanHeaders() -> Can't find response command in response."); //rawData doesn't has response command
            thrownException = new ReadProtocolException();
            return;
        }

        if (index < 6) {
            Logger.log("non can potential warning!");
        }

        // At least two characters must remain after this cut. Otherwise the end index below turns
        // negative and substring throws.
        rawData = rawData.substring(index);

        // Drop the last two characters.
        rawData = rawData.substring(0, rawData.length() - 2);
    }

    public void checkForErrors() {
        // Checked in array order, and the first match wins. The same instances live as long as the
        // command and are re-tagged with cmd on every check. A recorded ReadProtocolException is
        // thrown only when none of these match.
        for (ResponseException errorClass : ERROR_RESPONSE_EXCEPTIONS) {
            errorClass.setCommand(cmd);
            if (errorClass.isError(rawData)) {
                Logger.log("#checkForErrors -> " + getName() + " command throw: " + errorClass.getMessage());
                this.thrownException = errorClass;
                throw errorClass;
            }
        }

        if (thrownException instanceof ReadProtocolException) {
            throw thrownException;
        }
    }

    /**
     * <p>
     * Fills the buffer with the bytes obtained from the data response.
     * </p>
     * <p/>
     * <p>
     * <b>Note:</b> If there's any kind of protocol headers (useful at
     * a higher baud rates) they <b>MUST</b> be removed before filling the
     * buffer, otherwise unexpected response data and exceptions will
     * appear.
     * If this is the case use removeHeaders()
     * </p>
     * <p>
     * <b>Note:</b>you may need to override this method on some subclasses
     * which make use of a variable number of fields this might be the case
     * i.e. a response that resturns DTC codes.
     * </p>
     *
     * @throws NonNumericResponseException if the buffer (rawData) still
     *                                     contains non-numeric values.
     */
    protected void fillBuffer() {
        // Hex digits must be uppercase and at least one must remain, so an empty response is also
        // rejected. Pairs become bytes: "410C1AF8" gives 65, 12, 26, 248. An odd trailing digit is
        // dropped.
        rawData = rawData.replaceAll("\\s", "");    //removes all [ \t\n\x0B\f\r]
        rawData = rawData.replaceAll("(BUS INIT)|(BUSINIT)|(\\.)", "");

        if (!rawData.matches("([0-9A-F])+")) {
            Logger.log("#fillBuffer -> " + getName() + " command throw: NonNumericResponseException");
            throw new NonNumericResponseException(rawData);
        } else {
            int begin = 0;
            int end = 2;
            // Cleared so repeated runs do not accumulate bytes.
            this.buffer.clear();
            while (end <= rawData.length()) {
                this.buffer.add(Integer.decode("0x" + rawData.substring(begin, end)));
                begin = end;
                end += 2;
            }
            Logger.log("#fillBuffer -> " + getName() + ": " + buffer.toString());
        }
    }

    /**
     * <p>getName.</p>
     *
     * @return a {@link String} object.
     */
    public String getName() {
        return this.getClass().getSimpleName();
    }

    /**
     * <p>getCommandPID.</p>
     *
     * @return a {@link String} object.
     */
    public final String getCommandPID() {
        String result;
        String cmdSearchStr = cmd.replaceAll("\\s", "");
        // Skips the two mode digits and one leading zero of the PID: "010C" gives "C" and "0110"
        // gives "10". Needs at least three characters.
        if (cmdSearchStr.substring(2, 3).equals("0"))
            result = cmdSearchStr.substring(3, cmdSearchStr.length());
        else
            result = cmdSearchStr.substring(2, cmdSearchStr.length());

        return result;
    }

    @Override
    public String getCommandResult(Context context) {
        // A recorded error's message takes precedence over the formatted value.
        if (thrownException == null)
            return getFormattedResult(context);
        else
            return context.getString(thrownException.getErrorResult());
    }

    /**
     * get formatted value
     *
     * @return a {@link String} object.
     */
    public abstract String getFormattedResult(Context context);

    /**
     * get raw data from command
     *
     * @return a {@link String} object.
     */
    public String getResult() {
        return rawData;
    }

    @Override
    public String getCommandName(Context context) {
        return context.getString(R.string.dummy_command_name);
    }

    public String getResultUnit(Context context) {
        return "";
    }

    public ResponseException getResponseException() {
        return thrownException;
    }

    /**
     * get calculated value as float
     *
     * @return float
     */
    public float getNumericResult() {
        // The base version logs and returns 0. Commands with a numeric value override it.
        Logger.log("Exception! Override method ObdCommand.getNumericResult() in a child class");
        return 0;
    }

    /**
     * <p>Getter for the field <code>buffer</code>.</p>
     *
     * @return a {@link ArrayList} object.
     */
    protected ArrayList<Integer> getBuffer() {
        return this.buffer;
    }

    protected abstract void performCalculations();

    protected void checkBufferSize(int size) {
        if (buffer.size() < size) {
            Logger.log(getName() + ": buffer is less than expected: buffer size=" + buffer.size() + "; target size=" + size);
            // Records the exception and throws it in one step.
            throw thrownException = new ReadProtocolException();
        }
    }

    public InputStream getDemoStream(int requestCount) {
        String[] coreCommands = getDemoCoreCommands();
        // Cycles through the canned replies, so request 4 picks index 1, "NO DATA". A negative
        // count gives a negative index and throws. The stream has no '>', so reading stops at its
        // end.
        String coreCommand = coreCommands[requestCount % coreCommands.length];

        return new StringBufferInputStream(cmd + " 80 F1 10 " + coreCommand + " ZZ");
    }

    protected String[] getDemoCoreCommands() {
        return new String[]{"7F 01 12", "NO DATA", "UNABLE TO CONNECT"};
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ObdCommand that = (ObdCommand) o;

        // Equal only for the same concrete class and command text, consistent with hashCode.
        return cmd.equals(that.cmd);

    }

    @Override
    public int hashCode() {
        return cmd.hashCode();
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public static void setResponseTimeDelay(long milliseconds) {
        // Static, so this changes the delay for every command at once.
        responseDelayInMs = milliseconds;
    }

    public Long getResponseTimeDelay() {
        return responseDelayInMs;
    }

    @Override
    public int getResultStatus() {
        // 1 means no error was recorded, 0 means one was.
        if (thrownException == null) {
            return 1;
        } else {
            return 0;
        }
    }
}
