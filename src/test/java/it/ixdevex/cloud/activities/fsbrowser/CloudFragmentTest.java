package it.ixdevex.cloud.activities.fsbrowser;

import static it.ixdevex.cloud.StandIns.waitFor;
import static org.junit.Assert.assertEquals;

import it.ixdevex.cloud.StandIns;
import it.ixdevex.cloud.activities.home.CloudTelecom;
import it.ixdevex.cloud.activities.home.Tabs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudFragmentTest {
	private CloudTelecom home;
	private CloudFragment cloud;

	@Before
	public void setUp() throws Exception {
		StandIns.cleanStart();
		StandIns.seed("cloud/documenti/lettera.txt", "Cara Anna");
		StandIns.seed("cloud/nota.txt", "ciao");
		home = StandIns.openTab(Tabs.Cloud);
		cloud = (CloudFragment) StandIns.page(home, Tabs.Cloud);
	}

	@Test
	public void listsTheCloudArea() {
		FileSystemAdapter adapter = cloud.adapter();
		waitFor(() -> adapter.getCount() == 2);
		assertEquals("documenti", adapter.getItem(0).label());
		assertEquals("nota.txt", adapter.getItem(1).label());
	}
}
