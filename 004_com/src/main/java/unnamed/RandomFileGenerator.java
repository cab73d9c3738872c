/*
 * Creates a requested number of random-content files under a root directory, both given on the
 * command line. The static counters are shared by every method: remaining drops per finished file
 * and halts every level, while count and total only number the progress lines. Each pass adds
 * numbered subdirectories one level deeper than the last.
 */
package unnamed;

import com.ixdaria.backup.DateUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

public class RandomFileGenerator
{
	private static SecureRandom random= new SecureRandom();
	private static int count= 1;
	private static int remaining;
	private static int total;


	public final static void main( String[] args)
	{
		System.out.println( DateUtil.getLogTimestamp()+ "[RandomFileGenerator] Started");
	
		try
		{
			File dir= new File( args[ 0]);
			// A missing or non-numeric argument lands in the catch below and exits with -1.
			remaining= Integer.parseInt( args[ 1]);
			total= remaining;
	
			generateFiles( dir);
		}
		catch( Exception ox)
		{
			ox.printStackTrace();
			System.exit( -1);
		}
	
		System.out.println( DateUtil.getLogTimestamp()+ "[RandomFileGenerator] Ended");
	}

	private final static void generateFiles( File aDir)
		throws IOException
	{
		for( int i= 0; true; i++)
		{
			if( remaining<= 0)
				break;
	
			int before= remaining;
			generateAtDepth( aDir, i);
			// A pass that made no files leaves nothing deeper, so start again at depth 0.
			if( remaining== before)
				i= -1;
		}
	
	}

	private final static void generateAtDepth( File aDir, int aDepth)
		throws IOException
	{
		if( aDepth> 0)
		{
			final File[] elems= aDir.listFiles();
			for( int i= 0; elems!= null&& i< elems.length; i++)
				if( !elems[ i].isFile())
					generateAtDepth( elems[ i], aDepth- 1);
			return;
		}
	
		if( remaining<= 0)
			return;
	
		// Masking the low three bits gives 0 to 7 subdirectories, and masking with 0x3f below
		// gives 0 to 63 files each.
		int dirs= random.nextInt()& 0x07;
	
		for( int i= 0; i< dirs; i++)
		{
			int files= random.nextInt()& 0x3f;
			// Capping at remaining keeps one directory from overshooting the requested count.
			if( files> remaining)
				files= remaining;
	
			for( int j= 0; j< files; j++)
				createFile( new File( aDir, Integer.toString( i)));
		}
	}

	private final static void createFile( File aDir)
		throws IOException
	{
		if( remaining<= 0)
			return;
	
		if( !aDir.exists())
			aDir.mkdirs();
	
		File f= new File( aDir, Integer.toString( random.nextInt()& 0x00ffffff));
	
		System.out.println( DateUtil.getLogTimestamp()+ " Creating "+ Integer.toString( count++)
			+ "/"+ Integer.toString( total)
			+ " '"+ f.getPath()+ "'");
	
		OutputStream bft= new BufferedOutputStream( new FileOutputStream( f), 32768);
		try
		{
			// 1024^3 still fits an int before the L operand widens the product, so fs is
			// 8589934592.
			long fs= 1024* 1024* 1024* 8L;
			for( long i= 0; i< fs; i++)
			{
				// Only the low eight bits are written, so each file is fs bytes long.
				bft.write( random.nextInt());
			}
		}
		finally
		{
			bft.close();
		}
		
		remaining--;
	}

}
