package cocos.baowen.zip;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import java.util.Arrays;

/**
 * Command-line entry point that zips a directory. All settings are static fields, so they are
 * filled once by parseCommandLine and shared by every later call.
 */
public class Zip {

    private static Options buildOptions = new Options();
    private static Options allOptions = new Options();

    private static String mInputDir = "";
    private static String mOutputDir = "";
    private static String[] mExclude = new String[]{};

    /**
     * Default suffixes stored without compression. A -ncs value replaces this whole list rather
     * than adding to it.
     */
    private static String mNoCompressOri = ".wav,.mp2,.mp3,.ogg,.aac,"
            + ".mpg,.mpeg,.mid,.midi,.smf,.jet,"
            + ".rtttl,.imy,.xmf,.mp4,.m4a,"
            + ".m4v,.3gp,.3gpp,.3g2,.3gpp2,"
            + ".amr,.awb,.wma,.wmv";

    private static boolean mNoLog = false;

    public static void main(String[] args) {

        // Set before any other work so nothing started later expects a display.
        System.setProperty("java.awt.headless", "true");

        Zip.initOptions();

        CommandLineParser parser = new DefaultParser();
        CommandLine commandLine;
        try {
            // Unknown options and a missing -i or -o both throw here, so usage is printed and the
            // exit code is 1, unless -h or --help is given.
            commandLine = parser.parse(allOptions, args, false);
        } catch (ParseException ex) {
            if (Arrays.asList(args).contains("-h") || Arrays.asList(args).contains("--help")) {
                Zip.usage();
                return;
            }
            System.err.println(ex.getMessage());
            Zip.usage();
            System.exit(1);
            return;
        }

        if (commandLine.hasOption("h") || commandLine.hasOption("help")) {
            Zip.usage();
            return;
        }


        Zip.parseCommandLine(commandLine);
        // An empty or blank input prints a message and returns with exit code 0.
        if (mInputDir == null || mInputDir.trim().length() == 0) {
            System.out.println("Input dir path could not be empty");
            return;
        } else {
            log("input:" + mInputDir);
            log("output:" + mOutputDir);
            log("noCompressSuffix:" + mNoCompressOri);
            for (String ex : mExclude) {
                log("exclude:" + ex);
            }
        }

        String[] noCompressSuffix = new String[]{};
        if (mNoCompressOri != null){
            // ".wav,.mp3" gives [".wav", ".mp3"]. Spaces are kept and trailing empty entries are
            // dropped.
            noCompressSuffix = mNoCompressOri.split(",");
        }

        doCompress(mInputDir, mOutputDir, noCompressSuffix, mExclude);
    }

    public static void doCompress(String inputDir, String outputDir, String[] noCompressSuffix, String[] exclude) {
        try {
            long start = System.currentTimeMillis();
            ZipUtil.toZip(inputDir, outputDir, true, noCompressSuffix, exclude);
            log("zip completed\uff1a" + (System.currentTimeMillis() - start) + " ms");
        } catch (Exception e) {
            // Wraps any failure unchecked, so the exception ends main instead of being logged.
            throw new RuntimeException(e);           
        }
    }

    public static void log(String str) {
        if (!mNoLog) {
            System.out.println(str);
        }
    }

    private static void initOptions() {
        Option inputOption = Option.builder("i")
                .required()
                .longOpt("input")
                .desc("[need] the file path to compress")
                .hasArg(true).argName("dir")
                .build();

        Option outputOption = Option.builder("o")
                .required()
                .longOpt("output")
                .desc("[need] the file path of the zip result")
                .hasArg(true).argName("dir")
                .build();

        Option noCompressSuffixOption = Option.builder("ncs")
                .longOpt("noCompressSuffix")
                .desc("the file descriptor will free with compress,split by ,")
                .hasArg(true).argName("ncs")
                .build();

        Option excludeOption = Option.builder("x")
                .longOpt("exclude")
                .desc("zip will except these files")
                .hasArgs().argName("exclude")
                .build();

        Option noLogOption = Option.builder("nl")
                .longOpt("noLog")
                .desc("hide all log")
                .build();

        Option helpOption = Option.builder("h")
                .longOpt("help")
                .desc("show usage of lib-zip.jar")
                .build();

        buildOptions.addOption(inputOption);
        buildOptions.addOption(outputOption);
        buildOptions.addOption(excludeOption);
        buildOptions.addOption(noCompressSuffixOption);
        buildOptions.addOption(noLogOption);
        buildOptions.addOption(helpOption);

        // allOptions is what gets parsed and buildOptions is what gets printed. Both hold the same
        // options.
        for (Option op : buildOptions.getOptions()) {
            allOptions.addOption(op);
        }
    }


    private static void usage() {
        // Runs initOptions again. Options keyed by the same short name replace the earlier ones.
        initOptions();
        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(120);
        formatter.printHelp("java -jar lib-zip.jar [options]", Zip.buildOptions);
        System.out.println();
    }

    private static void parseCommandLine(CommandLine commandLine) {

        // Short and long names resolve to the same option, so the long-name lookup only repeats
        // the first one.
        if (commandLine.hasOption("i") || commandLine.hasOption("input")) {
            mInputDir = commandLine.getOptionValue("i");
            if (mInputDir == null || mInputDir.trim().length() == 0) {
                mInputDir = commandLine.getOptionValue("input");
            }
        }

        if (commandLine.hasOption("o") || commandLine.hasOption("output")) {
            mOutputDir = commandLine.getOptionValue("o");
            if (mOutputDir == null || mOutputDir.trim().length() == 0) {
                mOutputDir = commandLine.getOptionValue("output");
            }
        }

        if (commandLine.hasOption("x") || commandLine.hasOption("exclude")) {
            // -x takes several values, and all of them are kept as exclusions.
            mExclude = commandLine.getOptionValues("x");
            if (mExclude == null || mExclude.length == 0) {
                mExclude = commandLine.getOptionValues("exclude");
            }
        }

        if (commandLine.hasOption("ncs") || commandLine.hasOption("noCompressSuffix")) {
            mNoCompressOri = commandLine.getOptionValue("ncs");
            if (mNoCompressOri == null || mNoCompressOri.trim().length() == 0) {
                mNoCompressOri = commandLine.getOptionValue("noCompressSuffix");
            }
        }

        if (commandLine.hasOption("nl") || commandLine.hasOption("noLog")) {
            mNoLog = true;
        }
    }
}
