package com.telrator.cmdline.archive;

import com.telrator.client.CaSession;
import com.telrator.client.CaSessionPool;
import com.telrator.client.data.admin.resource.CaCacheConfig;
import com.telrator.client.data.admin.resource.CaContainerResource;
import com.telrator.client.data.admin.resource.CaPathTypeOrColumnPair;
import com.telrator.client.data.admin.resource.CaPrivilegeEntry;
import com.telrator.client.data.admin.resource.CaResource;
import com.telrator.client.data.admin.resource.CaResourceBundle;
import com.telrator.client.data.admin.resource.CaResourceOrColumnType;
import com.telrator.client.data.admin.resource.CaResourceType;
import com.telrator.client.data.admin.resource.CaResourceUpdateInfo;
import com.telrator.client.data.admin.resource.CaResourceUpdates;
import com.telrator.client.data.admin.resource.CaUpdatePrivilegesMode;
import com.telrator.client.data.util.common.CaAttribute;
import com.telrator.client.data.util.common.CaAttributeType;
import com.telrator.client.data.util.common.CaDetailLevel;
import com.telrator.client.request.admin.resource.CaChangeResourceOwnerResponse;
import com.telrator.client.request.admin.resource.CaDestroyResourceResponse;
import com.telrator.client.request.admin.resource.CaGetAllResourcesByPathResponse;
import com.telrator.client.request.admin.resource.CaGetResourcePrivilegesResponse;
import com.telrator.client.request.admin.resource.CaGetResourceResponse;
import com.telrator.client.request.admin.resource.CaGetResourceUpdatesResponse;
import com.telrator.client.request.admin.resource.CaReintrospectDataSourceResponse;
import com.telrator.client.request.admin.resource.CaResourceExistsResponse;
import com.telrator.client.request.admin.resource.CaUpdateResourcePrivilegesResponse;
import com.telrator.client.request.util.session.CaGetServerInfoResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static wrappers over the CIS client ports. Every call that checks its response throws
 * IllegalStateException on a null or incomplete reply, so callers never receive null from those
 * methods.
 */
public class ClientApi {

	/**
	 * Creates a resource with the specified resource bundle.
	 * <p>
	 * @param session - client session with cis
	 * @param bundle - resource bundle
	 * @throws Exception
	 */
	static void createResource (CaSession session, CaResourceBundle bundle) throws Exception {
		CaResource resource = bundle.getResource();
		session.getResourcePort().createResource(resource.getPath(), resource.getName(), CaDetailLevel.NONE,
												resource.getType(), resource.getSubtype(), null, null, bundle, true);
	}

	/**
	 * Deletes the specified resource pointed by resource object r.
	 * <p>
	 * @param session - client session with cis.
	 * @param r - resource item point to a resource that needs to be deleted.
	 * @param forceDelete - force deletion of the resource.
	 * @throws Exception
	 */
	static void destroyResource (CaSession session, Resource r, boolean forceDelete) throws Exception {

		CaDestroyResourceResponse deleteResponse = session.getResourcePort().destroyResource(r.path,
				CaResourceUtil.stringToResourceType(r.type), forceDelete);

		// A partial delete, where isDestroyedAll is false, is treated like no response at all, so
		// callers see any leftover resource as an error.
		if(deleteResponse == null || !deleteResponse.isDestroyedAll())
			throw new IllegalStateException("destroyResource request for resource \"" +
						r.path + "\" with type \"" + r.type + "\" returned an invalid response.");
	}

	/**
	 * Gets user's privileges on specified resource. 
	 * <p>
	 * @param pool - client session pool
	 * @param path - resource path
	 * @param type - resource type
	 * @param filter - resource filter
	 * @throws Exception
	 */
	static CaGetResourcePrivilegesResponse.CaPrivilegeEntryList getResourcePrivileges (CaSessionPool pool, String path, String type,
																					   String filter) throws Exception {

		List<CaPathTypeOrColumnPair> entries = new ArrayList<CaPathTypeOrColumnPair>();
		CaPathTypeOrColumnPair pathType = new CaPathTypeOrColumnPair();
		pathType.setPath(path);
		pathType.setType(CaResourceOrColumnType.toJavaValue(type));
		entries.add(pathType);
		CaGetResourcePrivilegesResponse response = pool.getResourcePort().getResourcePrivileges(entries, filter, true);

		// An empty privilege list counts as a failure, even though one path/type pair was sent.
		if (response == null || response.getPrivilegeEntries() == null || response.getPrivilegeEntries().size() == 0)
			throw new IllegalStateException("getResourcePrivileges request returned an invalid response.");

		// The cast assumes the port returns its own list subtype. A plain List from the port would
		// fail here with ClassCastException.
		return (CaGetResourcePrivilegesResponse.CaPrivilegeEntryList) response.getPrivilegeEntries();
	}

	/**
	 * Gets all resources by the specified path. 
	 * <p>
	 * @param session - client session
	 * @param path - resource path
	 * @param detailLevel - resource detail level
	 * @return
	 * @throws Exception
	 */
	static List<CaResource> getAllResourcesByPath (CaSession session, String path,
												   CaDetailLevel detailLevel) throws Exception {

		CaGetAllResourcesByPathResponse response = session.getResourcePort().getAllResourcesByPath(path, detailLevel);

		if (response == null || response.getResources() == null)
			throw new IllegalStateException("getAllResourcesByPath request returned an invalid response.");

		return response.getResources();
	}

	/**
	 * Gets all resources by the specified path. 
	 * <p>
	 * @param pool - client session pool
	 * @param path - resource path
	 * @param detailLevel - resource detail level
	 * @return
	 * @throws Exception
	 */
	static List<CaResource> getAllResourcesByPath (CaSessionPool pool, String path,
												   CaDetailLevel detailLevel) throws Exception {

		CaGetAllResourcesByPathResponse response = pool.getResourcePort().getAllResourcesByPath(path, detailLevel);

		if (response == null || response.getResources() == null)
			throw new IllegalStateException("getAllResourcesByPath request returned an invalid response.");

		return response.getResources();
	}

	/**
	 * Returns the resource found at the given path and with the given resource type.  
	 * <p>
	 * @param session - client session
	 * @param path - resource path
	 * @param type - resource type
	 * @return
	 * @throws Exception
	 */
	static CaResource getResource(CaSession session, String path, String type) throws Exception {

		CaGetResourceResponse response = session.getResourcePort().getResource(path, CaResourceUtil.stringToResourceType(type),CaDetailLevel.FULL);
		// The reply must hold exactly one resource. Zero or several matches both count as invalid,
		// so an ambiguous path never silently yields the first hit. A null resource list is not
		// guarded here.
		if (response == null || response.getResources().isEmpty() || response.getResources().size() != 1)
			throw new IllegalStateException("getResource request returned an invalid response.");

		return response.getResources().get(0);
	}

	/**
	 * Gets the resource update for a given resource.
	 * <p>
	 * @param pool - client session pool
	 * @param r - resource
	 * @param discoverChildren - A flag to indicate whether or not to discover nested resources.
	 * @param includeLockState - A flag to indicate whether or not to include lock information.
	 * @param cid - The changeId to use as a basis for determining differences. If not specified, all updates are returned.
	 * @return
	 * @throws Exception
	 */
	static CaResourceUpdates getResourceUpdates (CaSessionPool pool, Resource r, 
			boolean discoverChildren, boolean includeLockState, int cid) throws Exception {

		List<CaResourceUpdateInfo> resourceUpdates = new ArrayList<CaResourceUpdateInfo>();
		CaResourceUpdateInfo updateInfo = new CaResourceUpdateInfo();
		updateInfo.setId(r.id);
		// The resource's own change id goes on the entry, while the cid argument is the baseline
		// passed to the request. These are two different values.
		updateInfo.setChangeId(new Integer(r.cid));
		updateInfo.setPath(r.path);
		updateInfo.setType(CaResourceUtil.stringToResourceType(r.type));
		updateInfo.setIsExpanded(true);
		resourceUpdates.add(updateInfo);

		CaGetResourceUpdatesResponse response = pool.getResourcePort().getResourceUpdates(CaDetailLevel.FULL, discoverChildren,
				includeLockState, new Integer(cid), null, resourceUpdates);

		if (response == null || response.getResourceUpdates() == null)
			throw new IllegalStateException("getResourceUpdates request returned an invalid response.");

		return response.getResourceUpdates();
	}

	/**
	 * Gets the server information. 
	 * <p>
	 * @param pool - client session pool
	 * @return
	 * @throws Exception
	 */
	static Map<String,String> getServerInfo (CaSessionPool pool) throws Exception {

		CaGetServerInfoResponse response = pool.getSessionPort().getServerInfo();

		if (response == null)
			throw new IllegalStateException("getServerInfo request returned an invalid response.");

		List<CaAttribute> attrs = response.getAttributes();

		if (attrs == null)
			throw new IllegalStateException("getServerInfo request returned invalid attributes.");

		Map<String,String> attrMap = new HashMap<String, String>();

		// Entries are removed from the response's own list while iterating, so the caller-visible
		// attribute list is empty afterwards. Null entries are skipped but still removed.
		for(Iterator<CaAttribute> it = attrs.iterator(); it.hasNext();) {
			CaAttribute attr = it.next();
			if(attr != null) {
				// STRING_ARRAY values are stored via toString on the array object, not joined
				// element by element. A later attribute with the same name overwrites an earlier
				// one.
				if( CaAttributeType.STRING_ARRAY == attr.getType() )
					attrMap.put(attr.getName(), attr.getValueArray().toString());
				else
					attrMap.put(attr.getName(), attr.getValue());
			}
			it.remove();
		}

		attrs = null;

		return attrMap;
	}

	/**
	 * Reintrospects the specified datasource resource.
	 * <p>
	 * @param session - client session
	 * @param r - datasource resource
	 * @param attrs - reintrospection attributes
	 * @return - reintrospection result
	 * @throws Exception
	 */
	static CaReintrospectDataSourceResponse reintrospectDataSource (CaSession session,
			Resource r, List<CaAttribute> attrs) throws Exception {

		CaReintrospectDataSourceResponse response = session.getResourcePort().reintrospectDataSource(r.path, true, attrs);

		if (response == null)
			throw new IllegalStateException("reintrospectDataSource request returned an invalid response.");

		return response;
	}

	/**
	 * Checks if a resource exists.
	 * <p>
	 * @param session - client session
	 * @param r - resource
	 * @return True if the resource is found, Otherwise, false.
	 * @throws Exception
	 */
	static boolean resourceExists (CaSession session, Resource r) throws Exception {

		CaResourceExistsResponse response = session.getResourcePort().resourceExists(r.path, CaResourceUtil.stringToResourceType(r.type), null);

		if (response == null)
			throw new IllegalStateException("resourceExists request returned an invalid response.");

		return response.isExists();
	}

	/**
	 * Updates a CaResource object via CIS API.
	 * <p>
	 * @param session - client session with CIS
	 * @throws Exception
	 */
	static void updateResource(CaSession session, CaResource cr) throws Exception {
		List<CaResource> resources = new ArrayList<CaResource>();
		resources.add(cr);
		session.getResourcePort().updateResources(resources, CaDetailLevel.NONE);
	}

	/**
	 * Modifies user's privileges on specified resource. 
	 * <p>
	 * @param session - client session
	 * @param entries - privilege entries
	 * @param updateRecursively - boolean flag to update recursively
	 * @throws Exception
	 */
	static void updateResourcePrivileges(CaSession session, List<CaPrivilegeEntry> entries, boolean updateRecursively) throws Exception {

		// SET_EXACTLY replaces the existing privileges with the given entries rather than merging
		// them.
		CaUpdateResourcePrivilegesResponse response = session.getResourcePort().updateResourcePrivileges(updateRecursively, false, 
				false, entries, CaUpdatePrivilegesMode.SET_EXACTLY);

		if (response == null)
			throw new IllegalStateException("updateResourcePrivileges request returned an invalid response.");
	}

	/**
	 * Changes the owner of a specified resource.
	 * <p>
	 * @param session - client session with CIS
	 * @param path - path of the resource
	 * @param type - resource type
	 * @param newOwnerName - new owner name
	 * @param newOwnerDomain - new owner domain
	 * @throws Exception
	 */
	static void changeResourceOwner(CaSession session, String path, CaResourceType type,
			String newOwnerName, String newOwnerDomain) throws Exception {

		CaChangeResourceOwnerResponse response = session.getResourcePort()
				.changeResourceOwner(path, type, CaDetailLevel.NONE, 
						newOwnerName, newOwnerDomain, null, null, false);

		// The message names updateResourcePrivileges although this is the change-owner call.
		if (response == null)
			throw new IllegalStateException("updateResourcePrivileges request returned an invalid response.");
	}

	/**
	 * Updates the specified dataservice resource with url pointing to another resource.
	 * <p>
	 * @param session
	 * @param con
	 * @throws Exception
	 */
	static void updateDataServicePort(CaSession session, CaContainerResource con) throws Exception {
		// Only the path, impact message and alternate URL are sent. Every other port setting is
		// passed as null.
		session.getResourcePort().updateDataServicePort(con.getPath(), CaDetailLevel.NONE, null,
							null, null, null, null, null, 
							null, null, null, null, null, 
							con.getImpactMessage(), con.getAlternateURL());
	}

	/**
	 * Gets cache configuration for the specified resource.
	 * <p>
	 * @param pool - client session pool
	 * @param path - resource path
	 * @param type - resource type
	 * @return
	 * @throws Exception
	 */
	static CaCacheConfig getResourceCacheConfig (CaSessionPool pool, String path, CaResourceType type) throws Exception {
		// No null check here, unlike the other getters. A null response raises
		// NullPointerException instead of IllegalStateException.
		return pool.getResourcePort().getResourceCacheConfig(path, type).getCacheConfig();
	}

	/**
	 * Updates cache configuration for the specified resource.
	 * <p>
	 * @param session
	 * @param path
	 * @param type
	 * @param config
	 * @throws Exception
	 */
	static void updateResourceCacheConfig (CaSession session, String path, CaResourceType type,
										   CaCacheConfig config) throws Exception {
		session.getResourcePort().updateResourceCacheConfig(path, type, CaDetailLevel.NONE, config);
	}

}
