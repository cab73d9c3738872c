/*
 * Message resource class whose public constants are lookup keys for LocaleUtil, one per nextSeq
 * call. Static initializers run in textual order, so each key's value depends on its position;
 * inserting or moving a constant can change the values of the keys declared after it.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.backup.LocaleUtil;

import java.util.Locale;

public class MSExMessageRes extends LocaleUtil
{
    public static final String UNABLE_TO_LOAD_LIBRARY = nextSeq();

    public static final String EXCHANGE_NOT_INSTALLED = nextSeq();

    public static final String EXCEPTION_MESSAGE_3 = nextSeq();

    public static final String EXCEPTION_MESSAGE_4 = nextSeq();

    public static final String EXCEPTION_MESSAGE_5 = nextSeq();

    public static final String EXCEPTION_MESSAGE_6 = nextSeq();

    public static final String EXCEPTION_MESSAGE_7 = nextSeq();

    public static final String EXCEPTION_MESSAGE_8 = nextSeq();

    public static final String EXCEPTION_MESSAGE_9 = nextSeq();

    public static final String EXCEPTION_MESSAGE_10 = nextSeq();

    public static final String EXCEPTION_MESSAGE_11 = nextSeq();

    public static final String EXCEPTION_MESSAGE_12 = nextSeq();

    public static final String EXCEPTION_MESSAGE_13 = nextSeq();

    public static final String EXCEPTION_MESSAGE_14 = nextSeq();

    public static final String EXCEPTION_MESSAGE_15 = nextSeq();

    public static final String EXCEPTION_MESSAGE_16 = nextSeq();

    public static final String EXCEPTION_MESSAGE_17 = nextSeq();

    public static final String EXCEPTION_MESSAGE_18 = nextSeq();

    public static final String EXCEPTION_MESSAGE_19 = nextSeq();

    /**
     * Empty table, so this class supplies no key-to-text pairs of its own through getContents.
     */
    private static final Object[][] contents = new Object[][] {};

    public MSExMessageRes()
    {
        super();
    }

    public MSExMessageRes( Locale locale )
    {
        super( locale );
    }

    @Override
    public Object[][] getContents()
    {
        return contents;
    }

}
