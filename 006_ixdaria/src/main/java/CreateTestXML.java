/*
 * Entry point that runs the inherited create on the arguments and prints any exception.
 */
import com.ixdaria.backup.TestXmlCreator;

public class CreateTestXML extends TestXmlCreator
{
	public static void main(String[] args)
	{
		try
		{
			CreateTestXML ctx = new CreateTestXML();
			ctx.create(args);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
