package com.alsanix.android.local.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.MYTDbHelper;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.eo.database.model.MYTDbCollectionItemCategoryJoin;
import com.alsanix.android.eo.database.model.MYTDbMediaObject;
import com.alsanix.android.eo.database.model.MYTDbPotentialAction;
import com.alsanix.android.util.MYTRaygunUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;

/**
 * Inserts or update a collection within the database.
 */
public class MYTInsertOrUpdateCollectionDbJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

	// Extras
    public static final String EXTRA_COLLECTION = "EXTRA_COLLECTION";

	public static Bundle buildBundle(MYTDbCollection collection) {
		Bundle bundle = new Bundle();
		bundle.putParcelable(EXTRA_COLLECTION, collection);
		return bundle;
	}

	@Override
	public Boolean execute(Context context, Bundle params, Handler progressHandler, JSAStoppableProcess stoppableProcess) throws Exception {

		if (params == null || !params.containsKey(EXTRA_COLLECTION)) {
			throw new IllegalArgumentException("No bundle");
		}
		
		MYTDbCollection dbCollection = params.getParcelable(EXTRA_COLLECTION);
		
		return execute(dbCollection);
	}
	
	public static Boolean execute(final MYTDbCollection dbCollection) {
		
		Boolean returnStatus = false;
		
		try {
			MYTDbHelper dbHelper = MYTApplication.getDbHelper();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			try {
				// All writes for the collection happen in one transaction. The helpers below catch
				// their own SQLExceptions, though, so they do not roll it back; only an exception
				// that escapes does.
				db.beginTransaction();
				returnStatus = insertOrUpdateCollection(dbCollection);
				
				db.setTransactionSuccessful();
			}
			finally {
				db.endTransaction();
			}
		}
		catch (Exception e) {
			// Errors are caught and reported here, and false is returned, so handleException does
			// not see them.
			Log.e("MYT", "Error saving collection to database", e);
			ArrayList<String> tags = new ArrayList<>();
			tags.add("CollectionID: " + (dbCollection != null ? dbCollection.getId() : null));
			MYTRaygunUtil.sendException(e, tags);
		}
		
		return returnStatus;
	}
	
	
	@Override
	public Boolean handleException(Context context, Bundle params, Exception e, Handler progressHandler, JSAStoppableProcess stoppableProcess) {
		MYTRaygunUtil.sendException(e);
		
		return false;
	}
	
	//=================================
	// Assist Methods
	//=================================
	
	/**
	 * Persists an collection to the local database.
	 * 
	 * @param collection the collection to update
	 * @return if the collection was saved or not.
	 */
	private static boolean insertOrUpdateCollection(MYTDbCollection collection) {
		
		boolean succeeded = true;
		
		// A non-empty deletedAt marks the whole collection for deletion, and its items are then
		// not processed.
		if (!TextUtils.isEmpty(collection.getDeletedAt())) { // Delete existing
			succeeded = deleteCollection(collection.getId());
		}
		else {
			// Items are written before the collection row. Their failures are reported but do not
			// change the result.
			insertOrUpdateCollectionItems(collection);
			
			// Insert Or Update Collection
			try {
				Dao<MYTDbCollection, Integer> collectionDao = MYTApplication.getDbHelper().getTable(MYTDbCollection.class);
                Dao.CreateOrUpdateStatus status = collectionDao.createOrUpdate(collection);

                // A single createOrUpdate changes exactly one row; any other count is treated as
                // failure.
                if (status.getNumLinesChanged() != 1) {
                    succeeded = false;
                }
			}
			catch (SQLException e) {
				e.printStackTrace();
				MYTRaygunUtil.sendException(e);
				succeeded = false;
			}
		}
		return succeeded;
	}
	
	/**
	 * Deletes an collection from the local database.
	 * 
	 * @param collectionId the id of the collection to delete
	 * @return if the collection was deleted or not.
	 */
	private static boolean deleteCollection(int collectionId) {
		
		boolean succeeded = true;

		//Delete children collection items
		try {
			Dao<MYTDbCollectionItem, Integer> collectionItemDao = MYTApplication.getDbHelper().getTable(MYTDbCollectionItem.class);
			DeleteBuilder<MYTDbCollectionItem, Integer> deleteBuilder = collectionItemDao.deleteBuilder();
			
			Where<MYTDbCollectionItem, Integer> where = deleteBuilder.where();
			where.eq("collection", collectionId);
			
			// The items' potential actions, media objects and category joins are not removed here.
			// Only the item rows for this collection are deleted.
			collectionItemDao.delete(deleteBuilder.prepare());
		}
		catch (SQLException e) {
			e.printStackTrace();
			MYTRaygunUtil.sendException(e);
		}

		//Delete collection
		try {
			Dao<MYTDbCollection, Integer> collectionDao = MYTApplication.getDbHelper().getTable(MYTDbCollection.class);

            int status = collectionDao.deleteById(collectionId);

            // A return of 0 means no row had this id, so deleting a collection that is already
            // gone returns false.
            if (status != 1) {
                succeeded = false;
            }
		}
		catch (SQLException e) {
			e.printStackTrace();
			MYTRaygunUtil.sendException(e);
			
			succeeded = false;
		}
		
		return succeeded;
	}
	
	/**
	 * Persists a list of collection items to the local database.
	 * 
	 * @param collection the collection whose items should be updated
	 */
	private static void insertOrUpdateCollectionItems(MYTDbCollection collection) {
		
		Dao<MYTDbCollectionItem, Integer> dao = MYTApplication.getDbHelper().getTable(MYTDbCollectionItem.class);
		List<MYTDbCollectionItem> collectionItems = collection.getItems();
		
		for (MYTDbCollectionItem collectionItem : collectionItems) {
			
			try {
				if (!TextUtils.isEmpty(collectionItem.getDeletedAt())) {
					// The item is deleted along with its actions, media and category joins first,
					// so no child rows still point at the removed id.
					deleteCollectionItem(collectionItem.getId());
				}
				else { // Insert or update
					// The parent is set before saving so the item's collection column refers to
					// this collection.
					collectionItem.setCollection(collection); // Ensure reference is set
					dao.createOrUpdate(collectionItem);
					
					insertOrUpdatePotentialActions(collectionItem);
					insertOrUpdateMediaObjects(collectionItem);
					insertOrUpdateCategories(collectionItem);
				}
			}
			catch (SQLException e) {
				e.printStackTrace();
				MYTRaygunUtil.sendException(e);
			}
		}
	}
	
	/**
	 * Deletes an collection item from the local database.
	 * 
	 * @param collectionItemId the id of the collection item to delete
	 */
	private static void deleteCollectionItem(int collectionItemId) {
		
		// Delete sub-objects
		deletePotentialActions(collectionItemId);
		deleteMediaObjects(collectionItemId);
		deleteCategories(collectionItemId);
		
		// Delete collection item
		try {
			Dao<MYTDbCollectionItem, Integer> collectionItemDao = MYTApplication.getDbHelper().getTable(MYTDbCollectionItem.class);
			collectionItemDao.deleteById(collectionItemId);
		}
		catch (SQLException e) {
			e.printStackTrace();
			MYTRaygunUtil.sendException(e);
		}
	}
	
	/**
	 * Persists the potential actions of a collection item to the local database.
	 * 
	 * @param collectionItem the collection item whose potential actions should be updated
	 */
	private static void insertOrUpdatePotentialActions(MYTDbCollectionItem collectionItem) {

		Dao<MYTDbPotentialAction, Integer> potentialActionDao = MYTApplication.getDbHelper().getTable(MYTDbPotentialAction.class);
		
		// Children are replaced, not merged: the old rows are deleted first so any action missing
		// from the incoming list is removed.
		deletePotentialActions(collectionItem.getId()); // Delete old
		
		for (MYTDbPotentialAction potentialAction : collectionItem.getPotentialActions()) {
			
			try {
				potentialAction.setCollectionItem(collectionItem);
				potentialActionDao.createOrUpdate(potentialAction);
			}
			catch (SQLException e) {
				e.printStackTrace();
				MYTRaygunUtil.sendException(e);
			}
		}
	}
	
	/**
	 * Deletes all potential actions of an collection item within the local database.
	 * 
	 * @param parentId the id of the collection item whose potential actions should be deleted
	 */
	private static void deletePotentialActions(int parentId) {
		
		Dao<MYTDbPotentialAction, Integer> potentialActionDao = MYTApplication.getDbHelper().getTable(MYTDbPotentialAction.class);
		
		try {

			DeleteBuilder<MYTDbPotentialAction, Integer> builder = potentialActionDao.deleteBuilder();
			Where<MYTDbPotentialAction, Integer> where = builder.where();
			
			where.eq("collection_item", parentId);
			potentialActionDao.delete(builder.prepare());
		}
		catch (SQLException e) {
			e.printStackTrace();
			MYTRaygunUtil.sendException(e);
		}
	}
	
	/**
	 * Persists the media objects of a collection item to the local database.
	 * 
	 * @param collectionItem the collection item whose media objects should be updated
	 */
	private static void insertOrUpdateMediaObjects(MYTDbCollectionItem collectionItem) {
		
		Dao<MYTDbMediaObject, Integer> mediaObjectDao = MYTApplication.getDbHelper().getTable(MYTDbMediaObject.class);
		
		// Media objects are replaced the same way, with the old rows deleted before the new list
		// is written.
		deleteMediaObjects(collectionItem.getId()); // Delete old
		
		for (MYTDbMediaObject mediaObject : collectionItem.getMediaObjects()) {
			
			try {
				mediaObject.setCollectionItem(collectionItem);
				mediaObjectDao.createOrUpdate(mediaObject);
			}
			catch (SQLException e) {
				e.printStackTrace();
				MYTRaygunUtil.sendException(e);
			}
		}
	}
	
	/**
	 * Deletes all media objects of an collection item within the local database.
	 * 
	 * @param parentId the id of the collection item whose media objects should be deleted
	 */
	private static void deleteMediaObjects(int parentId) {

		Dao<MYTDbMediaObject, Integer> mediaObjectDao = MYTApplication.getDbHelper().getTable(MYTDbMediaObject.class);
		
		try {
			DeleteBuilder<MYTDbMediaObject, Integer> builder = mediaObjectDao.deleteBuilder();
			Where<MYTDbMediaObject, Integer> where = builder.where();
			
			where.eq("collection_item", parentId);
			mediaObjectDao.delete(builder.prepare());
		}
		catch (SQLException e) {
			e.printStackTrace();
			MYTRaygunUtil.sendException(e);
		}
	}
	
	/**
	 * Persists the categories of a collection item to the local database.
	 * 
	 * @param collectionItem the collection item whose categories should be updated
	 */
	private static void insertOrUpdateCategories(MYTDbCollectionItem collectionItem) {
		
		Dao<MYTDbCollectionItemCategoryJoin, Integer> joinDao = MYTApplication.getDbHelper().getTable(MYTDbCollectionItemCategoryJoin.class);
		Dao<MYTDbCategory, Integer> categoryDao = MYTApplication.getDbHelper().getTable(MYTDbCategory.class);
		
		// Old joins are cleared, and categories left with no joins are deleted, before the
		// incoming joins are re-added.
		deleteCategories(collectionItem.getId()); // Delete old
		
		for (MYTDbCollectionItemCategoryJoin join : collectionItem.getCategories()) {
			
			try {
				MYTDbCategory category = join.getCategory();
				
				// Attempt to get the existing category
				List<MYTDbCategory> categories = categoryDao.queryBuilder().where().eq("name", category.getName()).query();
				
				if (!JSAArrayUtil.isEmpty(categories)) {
					MYTDbCategory existingCategory = categories.get(0);
					// Reusing the existing id points the join at that row instead of creating a
					// duplicate category.
					category.setId(existingCategory.getId());
				}
				else { // Category doesn't exist, create it
					categoryDao.createOrUpdate(category);
				}
	
				// Add category to join
				joinDao.createOrUpdate(join);
			}
			catch (SQLException e) {
				e.printStackTrace();
				MYTRaygunUtil.sendException(e);
			}
		}
	}
	
	/**
	 * Deletes all categories of an collection item and category in the local database.
	 * 
	 * @param parentId the id of the collection item whose categories should be deleted
	 */
	private static void deleteCategories(int parentId) {
        final Dao<MYTDbCollectionItemCategoryJoin, Integer> joinDao = MYTApplication.getDbHelper().getTable(MYTDbCollectionItemCategoryJoin.class);
        List<Integer> deletedCategoryIds = new ArrayList<>();

        // Get deleted category id's
        try {
            List<MYTDbCollectionItemCategoryJoin> joins = joinDao.queryBuilder()
                    .where().eq("collection_item", parentId).query();

            for (MYTDbCollectionItemCategoryJoin join : joins) {
               // The category id is read after the delete, from the in-memory join object.
               joinDao.delete(join);
                Integer categoryId = join.getCategory().getId();
                deletedCategoryIds.add(categoryId);
            }
        }
        catch (SQLException e) {
			// Failures here are only printed, not reported, and the category cleanup then runs on
			// whatever ids were collected.
			e.printStackTrace();
        }

        // Delete categories that no longer have any joins
        Dao<MYTDbCategory, Integer> categoryDao = MYTApplication.getDbHelper().getTable(MYTDbCategory.class);
        try {
            for (Integer categoryId : deletedCategoryIds) {
                List<MYTDbCollectionItemCategoryJoin> residualCategoryJoins = joinDao.queryBuilder()
                        .selectColumns(BaseColumns._ID)
                        .where().eq("category", categoryId)
                        .query();

                // A category is removed only when no join from any item refers to it any longer.
                if (JSAArrayUtil.isEmpty(residualCategoryJoins)) {
                    categoryDao.deleteById(categoryId);
                }
            }
        }
        catch (Exception e) {
			e.printStackTrace();
        }
	}
}
