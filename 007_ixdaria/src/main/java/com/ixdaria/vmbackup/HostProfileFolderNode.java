/*
 * Models the vCenter host profile collection as a settings node with no managed object of its own.
 * On backup, serialize fetches every host profile, sorts them by name and writes a count followed
 * by each profile's state, keeping the sources in memory as well; deserialize rebuilds those
 * sources. matchesEntity compares stored profiles with live ones by name. checkEntity restores
 * missing or differing profiles and asks whether to rename or overwrite on conflict. listEntities
 * exposes each stored profile as a file restore item.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.backup.ObjectType;
import com.vmware.vim25.HostProfileSerializedHostProfileSpec;
import com.vmware.vim25.mo.HostProfile;
import com.vmware.vim25.mo.HostProfileManager;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Profile;

import java.io.DataInput;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;

public class HostProfileFolderNode
  extends ManagedEntityConfig
{
  private static final EntityType profileType = EntityType.VCenterHostProfiles;
  /**
   * Filled by serialize from live profiles or by deserialize; stays null on a fresh node when
   * deserialize reads a count of zero.
   */
  private HostProfileSource[] profiles;
  /**
   * Entity id of the parent node; computeEntityId prefixes it to this node's name.
   */
  private String parentPath;
	
	HostProfileFolderNode(VCenterInventory context, short sequence, int checksum, int updateCount, 
		String identity, byte[] extent)
	{
		super(context, sequence, checksum, updateCount, identity, extent);
	}
	
	private HostProfileFolderNode(VCenterInventory context, ConfigSource source, String parent)
	{
		this(context, (short)0, 0, 0, "<INIT>", EMPTY_BYTES);
		
		this.parentPath = parent;
		initialize(source);
	}
	
	public static HostProfileFolderNode create(VCenterInventory context, ConfigSource source, String parent)
	{
		if (context == null || source == null)
			return null;
		return new HostProfileFolderNode(context, source, parent);
	}
	
	@Override
	public EntityType getEntityType()
	{
		return profileType;
	}
	
	@Override
	public String getEntityName()
	{
	  return ObjectType.VCenterHostProfiles.toString();
	}
	
	@Override
	public String getMoType()
	{
		return "";
	}
	
	@Override
	public ManagedEntity getManagedObject()
	{
		return null;
	}

	@Override
	public ManagedEntity getManagedEntity()
	{
		return getManagedObject();
	}
	
	@Override
	public ManagedEntity findEntity()
	{
		// The profiles have no inventory entity of their own, so the node is anchored at the root
		// folder.
		return getServiceInstance().getRootFolder();
	}
	
	@Override
	public boolean matchesEntity(ManagedEntity refEntity)
	{
		// Starts true, and only a stored profile with a non-empty config that finds no matching
		// live profile turns it false; no manager or no stored profiles counts as a match.
		boolean valid = true;
		HostProfileManager profileMgr = getServiceInstance().getHostProfileManager();
		if (profileMgr == null || profiles == null)
			return valid;
		
		for (HostProfileSource source : profiles)
		{
			String name = source.getName();
			String config = source.getConfig();
			if (config == null || config.length() == 0)
				continue;
			
			try
			{
				// Live profiles are fetched again for every stored source.
				Profile[] profiles = profileMgr.getProfile();
				boolean match = false;
				int index = 0;
				while (profiles != null && index < profiles.length)
				{
					if (!profiles[index].getName().equals(name))
					{
						++index;
						continue;
					}
					// A source is compared against live data only once, and later calls reuse its
					// matched flag; a match needs both matches() and identical config strings.
					match = source.isMatched();
					if (!source.isCompared())
					{
						source.setCompared(true);
						HostProfileSource config1 = new HostProfileSource(getContext(), toHostProfile(profiles[index]));
						match = source.matches(config1);
						match = match && config.equals(config1.getConfig());
					}
					if (match)
						source.setMatched(true);
					break;
				}
				// A name with no live counterpart leaves matched false and fails the check.
				if (!source.isMatched())
					valid = false;
			}
			catch (Exception ignore)
			{
				// The local array is out of scope in this handler, so this tests the stored
				// sources field: any failure marks the result invalid when stored profiles exist.
				if (profiles != null && profiles.length > 0)
					valid = false;
			}
		}
		return valid;
	}
	
	@Override
	public ArrayList listEntities(boolean valid)
	{
		ArrayList items = new ArrayList();
		int index = 0;
		while (profiles != null && index < profiles.length)
		{
			try
			{
				// Items that fail to build are skipped silently; the result is sorted with
				// sortSubItems and is null when empty.
				FileRestoreItem profileItem = FileRestoreItem.create(getContext(), profiles[index], null, getDisplayName(), "", 
					this);
				items.add(profileItem);
			}
			catch (Exception ignore)
			{
			}
			++index;
		}
		if (items.size() > 0)
		{
			sortSubItems(items);
			return items;
		}
		return null;
	}
	
	@Override
	public boolean isValid()
	{
		return true;
	}
	
	@Override
	public boolean checkEntity(ManagedEntity refEntity, boolean diffAction, boolean syncState)
	{
		try
		{
			// Always returns true and only logs errors. Each stored profile with a config is
			// handled: unlinked sources are logged as brokenLink and skipped, and the others are
			// looked up among live profiles by name.
			HostProfileManager profileMgr = getServiceInstance().getHostProfileManager();
			if (profileMgr == null || profiles == null)
				return true;
			
			for (HostProfileSource source : profiles)
			{
				boolean create = true;
				String name = source.getName();
				String config = source.getConfig();
				ManagedEntity[] entities = source.getEntities();
				if (config == null || config.length() == 0)
					continue;
				
				if (!source.isLinked())
				{
					String desc = getEntityId();
					getContext().logInfo("brokenLink", desc, getName2(), null, null);
					continue;
				}
				
				try
				{
					Profile[] profiles = profileMgr.getProfile();
					for (int i = 0; profiles != null && i < profiles.length; ++i)
					{
						if (!profiles[i].getName().equals(name))
							continue;
						// Same one-time comparison as in matchesEntity; a match means nothing
						// needs restoring.
						boolean match = source.isMatched();
						if (!source.isCompared())
						{
							source.setCompared(true);
							HostProfileSource config1 = new HostProfileSource(getContext(), toHostProfile(profiles[i]));
							match = source.matches(config1);
							match = match && config.equals(config1.getConfig());
						}
						if (match)
						{
							create = false;
							break;
						}
						// an existing profile differs: ask whether to rename the restored one or overwrite
						String value = getContext().getConnection().createNewName(name);
						String desc = getContext().joinDescription(getName2(), name);
						String type = value;
						String choice = getContext().queryLog(desc, name, type, null, true);
						// With rename the restored profile is created under the name from
						// createNewName, and the existing one is kept.
						if ("rename".equals(choice))
						{
							getContext().logInfo("rename", desc, name, type, null);
							name = value;
							break;
						}
						// Overwrite destroys the live profile so the create below replaces it; a
						// failed destroy is logged and the create is still attempted.
						if ("overwrite".equals(choice))
						{
							try
							{
								profiles[i].destroyProfile();
								break;
							}
							catch (Exception e)
							{
								logConfigError(e, "del host profile : \"" + name + "\"");
								break;
							}
						}
						// Any other answer keeps the live profile and skips creation.
						create = false;
						break;
					}
				}
				catch (Exception ignore)
				{
				}
				// Reached when no live profile has the name, after a rename or overwrite, or after
				// an exception while fetching or comparing.
				if (create)
				{
					try
					{
						// The reference host, when present, is the validator for the new profile
						// and then becomes its reference host; stored entities are associated with
						// the new profile.
						HostSystem host = (HostSystem)source.getReferenceHost();
						HostProfileSerializedHostProfileSpec spec = new HostProfileSerializedHostProfileSpec();
						spec.setName(name);
						spec.setProfileConfigString(config);
						if (host != null)
							spec.setValidatorHost(host.getMOR());
						Profile profile = profileMgr.createProfile(spec);
						if (entities != null)
							profile.associateProfile(entities);
						if (host != null)
							toHostProfile(profile).updateReferenceHost(host);
					}
					catch (Exception e)
					{
						logConfigError(e, "");
					}
				}
			}
		}
		catch (Exception e)
		{
			logConfigError(e, "");
		}
		return true;
	}
	
	@Override
	public boolean isSelected()
	{
		return false;
	}
	
	@Override
	public void serialize(DataOutput out)
	{
		super.serialize(out);
		
		// Without a profile manager nothing follows the base fields, not even a count.
		HostProfileManager profileMgr = getServiceInstance().getHostProfileManager();
		if (profileMgr == null)
			return;
		
		try
		{
			Profile[] profiles = profileMgr.getProfile();
			if (profiles == null)
			{
				writeCount(out, 0);
			}
			else
			{
				ArrayList items = new ArrayList();
				for (Profile profile : profiles)
					items.add(toHostProfile(profile));
				// Sorting by name makes the written order independent of the order the server
				// returns.
				sortAlarmList(items);
				HostProfileSource[] sources = new HostProfileSource[items.size()];
				// States go to a buffer first, so a failure partway writes only the count of 0
				// from the handler, with no partial profile data.
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				DataOutputStream bufferOut = new DataOutputStream(buffer);
				for (int i = 0; i < items.size(); ++i)
				{
					sources[i] = new HostProfileSource(getContext(), (HostProfile)items.get(i));
					sources[i].writeState(bufferOut);
				}
				bufferOut.flush();
				// Serializing also refreshes the in-memory sources from live data.
				this.profiles = sources;
				writeCount(out, sources.length);
				out.write(buffer.toByteArray());
			}
		}
		catch (Exception ignore)
		{
			writeCount(out, 0);
		}
		
	}
	
	@Override
	public void deserialize(DataInput in)
	{
		super.deserialize(in);
		
		short count = readCount(in);
		// A zero or negative count leaves profiles as it was.
		if (count > 0)
		{
			profiles = new HostProfileSource[count];
			for (int i = 0; i < count; ++i)
			{
				// Each source starts empty and reads its own state in the order writeState wrote
				// it.
				profiles[i] = new HostProfileSource(getContext(), null);
				profiles[i].readState(in);
			}
		}
	}
	
	@Override
	public boolean isReadOnly()
	{
		return true;
	}

  // --- <Object> implementation ---
  
  @Override
  public boolean equals(Object obj)
  {
    if (obj == null)
      return false;
    else if (!(obj instanceof HostProfileFolderNode))
      return false;
    HostProfileFolderNode config = (HostProfileFolderNode)obj;
    // Equality is by checksum alone.
    return (checksum == config.checksum);
  }

	@Override
	protected String computeEntityId()
	{
		// With parent "Settings" and name "Host Profiles" the id is "Settings/Host Profiles";
		// without a parent it is just the name.
		if (parentPath != null)
			return parentPath + "/" + getName2();
		return getName2();
	}
	
	// --- public methods ---

	/**
	 * Sets the configuration of the host profile with the given name.
	 * 
	 * @param name  the host profile name.
	 * @param config  the host profile configuration.
	 */
	public void setProfileConfig(String name, String config)
	{
		// Matches on getKey() rather than getName(); only the first matching source is updated,
		// and an unknown key is ignored.
		if (name == null || config == null)
			return;
		int i = 0;
		while (profiles != null && i < profiles.length)
		{
			if (profiles[i].getKey().equals(name))
			{
				profiles[i].setConfig(config);
				break;
			}
			++i;
		}
	}

  // --- private methods ---
  
  private HostProfile toHostProfile(Profile profile)
  {
    // Wraps the profile's reference as a HostProfile on the same server connection, which gives
    // access to host-profile operations.
    return new HostProfile(getServiceInstance().getServerConnection(), profile.getMOR());
  }
  
  private void sortAlarmList(ArrayList alarms)
  {
    // Sorts the list in place by profile name.
    Collections.sort(alarms, new HostProfileComparator(this));
  }
}
