/*
 * Prompts on the console for a file name and writes the first connection settings entry to it,
 * through writeSystemFile or writeTextFile depending on the format key given to the constructor.
 * The constructor picks the prompt texts once. getRootKey then checks the settings, asks for a
 * name, asks for overwrite confirmation when the file already exists, and writes. The outcome is
 * one of three ConfigResult instances held in public fields, or null after an IOException.
 */
package com.ixdaria.obc;

import java.io.File;
import java.io.IOException;

public class ExportConfigAction
    extends KeyedLinkMap
{
    /**
     * These are distinct instances, each tied to this action, so a caller can tell the outcome of
     * getRootKey by reference.
     */
    public final ConfigResult successResult = new ConfigResult( this);
    public final ConfigResult failureResult = new ConfigResult( this);
    public final ConfigResult noConfigResult = new ConfigResult( this);

    private static final String[] fileExistMessages = {"File exist!" };
    private static final String[] exportTitles = {"Export Configuration to file" };

    private LineDumper fileNamePrompt;
    private LineDumper overwritePrompt;

    private String exportFormat;
    private ConnectionSettings[] configurations;

    public ExportConfigAction(ConnectionSettings[] configurations, String exportFormat)
    {
        this.configurations = configurations;

        this.exportFormat = exportFormat;

        // Any format other than EXPORT_SYS, including null, gets the text-file prompt.
        if ("EXPORT_SYS".equals(exportFormat))
        {
            fileNamePrompt = new LineDumper( exportTitles, "Enter File Name (*.sys): ");
        }
        else if ("EXPORT_TXT".equals(exportFormat))
        {
            fileNamePrompt = new LineDumper( exportTitles, "Enter File Name (*.txt): ");
        }
        else
        {
            fileNamePrompt = new LineDumper( exportTitles, "Enter File Name (*.txt): ");
        }

        overwritePrompt = new LineDumper( fileExistMessages, "Confirm Overwrite (Y/N): ");
    }

    /**
     * Only the first element of configurations is exported; an empty array throws
     * ArrayIndexOutOfBoundsException, which the IOException handler below does not catch.
     */
    public final ConfigResult getRootKey()
    {
        try
        {
            ConnectionSettings temp = configurations[0];
            if ( temp == null )
            {
                System.out.println( "Current Configuration NOT Found");
                return noConfigResult;
            }

            // A null or empty entry gives noConfigResult without prompting.
            if ( temp.isEmpty())
            {
                System.out.println( "Current Configuration NOT Found");
                return noConfigResult;
            }

            // Each pass reads one file name; for EXPORT_SYS and EXPORT_TXT every branch below
            // returns, so a single pass decides the result.
            while (true)
            {
                fileNamePrompt.printArguments();

                String filename = fileNamePrompt.readOutput();

                // An empty name cancels the export and returns failureResult, printing the same
                // not-found message used for missing settings.
                if ( "".equals(filename) )
                {
                    System.out.println( "Current Configuration NOT Found");
                    System.out.println( "");
                    return failureResult;
                }

                File file = new File( filename);

                if (file.exists())
                {
                    overwritePrompt.printArguments();
                    String result = overwritePrompt.readOutput();
                    // Upper-casing makes both y and Y confirm; any other answer, including an
                    // empty one, leaves the existing file untouched and returns failureResult.
                    if (!result.toUpperCase().equals("Y"))
                    {
                        System.out.println( "No file exported");
                        System.out.println( "");
                        return failureResult;
                    }
                }

                // Export as system file
                if ( "EXPORT_SYS".equals( exportFormat))
                {
                    // The settings are converted to a map before writing; a false return from the
                    // writer gives failureResult, while success prints the absolute path of the
                    // written file.
                    boolean success = ConfigFileWriter.writeSystemFile(temp.toMap(), filename);
                    if (success)
                    {
                        System.out.println( "Current Configuration exported as system file");
                        System.out.println( "File Path: " + file.getAbsolutePath() );
                        System.out.println( "");
                        return successResult;
                    }
                    else
                    {
                        System.out.println( "Failed to export file to " + filename);
                        System.out.println( "Please try again or use another filename");
                        System.out.println( "");
                        return failureResult;
                    }
                }
                else if ( "EXPORT_TXT".equals( exportFormat))
                {
                    boolean success = ConfigFileWriter.writeTextFile(temp.toMap(), filename);
                    if (success)
                    {
                        System.out.println( "SUCCESS!");
                        System.out.println( "Current Configuration exported as plain text file" + filename);
                        System.out.println( "File Path: " + file.getAbsolutePath() );
                        System.out.println( "");
                        return successResult;
                    }
                    else
                    {
                        System.out.println( "Failed to export file to " + filename);
                        System.out.println( "Please try again or use another filename");
                        System.out.println( "");
                        return failureResult;
                    }
                }


            }
        }
        catch (IOException e)
        {
            // An IOException from reading input or writing is printed with its stack trace, and
            // the method falls through to return null, which matches none of the three result
            // fields.
            System.out.println( "");
            System.out.println("IO Exception raised when exporting configuration to file");
            e.printStackTrace();
            System.out.println( "");
            System.out.println("Exit Utility");
        }

        return null;
    }
}
