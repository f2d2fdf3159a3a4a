package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContentListTest {

	@Test
	public void indexListsNewContents() throws Exception {
		Phone phone = new Phone();
		phone.waitFor("My Contents");
		phone.command("Get new");
		phone.waitFor("Address(*.ijm|*.jmm)");
		phone.command("Ok");
		phone.waitFor("Warning...");
		phone.command("Yes");
		assertArrayEquals(new String[] { "Shapes", "Scenes" }, Phone.entries(phone.waitFor("New Contents")));
		phone.select("Shapes");
		phone.waitFor("My Contents");
		assertArrayEquals(new String[] { "Shapes" }, Phone.entries(phone.current()));
	}
}
