/*
 * Runs the order-editing screen. On startup it decides whether to fetch the catalogue from the
 * server or reuse local data. It then rebuilds the shared order index and hosts either the editing
 * fragment or the pending-submission fragment in R.id.container. syncMaterials stores categories
 * and materials, plus order rules and campaigns for regular orders, through the SQLite helper,
 * then hands off to makeIndex. makeIndex may ask the user to drop items that are no longer
 * available before setViews shows the editor. currentFragment records which screen is showing, and
 * onResume, onBackPressed and the refresh helpers all branch on its type.
 */
package cn.valrolor.shopkeeper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import cn.valrolor.shopkeeper.cache.NewOrderIndex;
import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.database.bean.DailyOrderDetailInfo;
import cn.valrolor.shopkeeper.fragment.EditOrderFragment;
import cn.valrolor.shopkeeper.fragment.EditOrderFragment_;
import cn.valrolor.shopkeeper.fragment.PendingSubmissionFragment;
import cn.valrolor.shopkeeper.fragment.PendingSubmissionFragment_;
import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.HelpPref_;
import cn.valrolor.shopkeeper.util.Formatter;
import cn.valrolor.shopkeeper.util.MetaDataUtils;
import cn.valrolor.shopkeeper.util.ToastUtils;
import cn.valrolor.shopkeeper.util.WebClientHelper;

import com.pridevel.component.BaseFragmentActivity;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class OrderActivity extends BaseFragmentActivity implements EasyPermissions.PermissionCallbacks {
	// Beans, preferences and extras are injected by OrderActivity_
	AppPref_ mAppPref;
	HelpPref_ mHelpPref;
	MainApplication mApp;
	NewOrderIndex mOrderIndex;
	SQLiteHelper mSQLiteHelper;
	WebClientHelper mWebClientHelper;

	/**
	 * An empty code means a new order and a non-empty code means an existing order is being
	 * edited; several branches below test exactly this with TextUtils.isEmpty.
	 */
	String extraOrderCode = "";
	/**
	 * Starts from the intent extra, but for an existing order makeIndex overwrites it with the
	 * flag stored on that order.
	 */
	Boolean extraAddOrderFlg = false;

	/**
	 * The fragment currently in R.id.container; it is re-attached in onResume and decides how back
	 * presses and refresh requests are handled.
	 */
	private Fragment currentFragment = null;
	/**
	 * When true, back from the pending-submission screen leaves the activity instead of rebuilding
	 * the editor.
	 */
	private boolean isBackPressed = false;
	/**
	 * Passed unchanged to the pending-submission fragment in previewOrder.
	 */
	ArrayList<String> picPathList;

	/**
	 * Forwarded to the editor that onBackPressed rebuilds when returning from the
	 * pending-submission screen.
	 */
	private boolean isMustSync = false;

    @Override
    protected void onDestroy() {
        // Balances the registerActivity call made in afterInject.
        mApp.unregisterActivity(this);
        super.onDestroy();
    }

    @Override
	protected void onResume() {
		super.onResume();
		try {
			// Re-attaches the last shown fragment; if the state is already saved the commit throws
			// IllegalStateException, and the activity then finishes instead of showing an empty
			// container.
			if (currentFragment != null) {
				getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment).commit();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			finish();
		}
	}

	protected void afterInject() {
		mApp.registerActivity(this);
	}

	protected void afterViews() {
		// When the server sync can be skipped, the index is built straight from the data already
		// stored in SQLite.
		if (couldSkipSyncMaterials()) {
			showProgress(true, R.string.processing);
			makeIndex(null);
			showProgress(false, null);
		} else {
			syncMaterials(null);
		}
	}

	/**
	 * Returns true only when every forcing condition fails and the stored sync time parses to
	 * today. A package name containing ".ruyi" or a missing sync date always forces a sync, and so
	 * does a new order unless the manifest meta-data flag is set to false, because the flag
	 * defaults to true.
	 */
	private boolean couldSkipSyncMaterials() {
		if (mApp.getPackageName().contains(".ruyi")) {
			return false;
		}

		if (TextUtils.isEmpty(mAppPref.syncDate().get())) return false;

		if (TextUtils.isEmpty(extraOrderCode) && MetaDataUtils.getAppMetaDataBoolean(this, "sync_every_time_when_new_order", true))
			return false;

		try {
			Date date = Formatter.dateTime.parse(mAppPref.syncDate().get());
			// A sync stored earlier today lets the server call be skipped; a sync from yesterday
			// does not, and neither does an unparseable value.
			return DateUtils.isToday(date.getTime());
		} catch (ParseException e) {
			return false;
		}

	}

	/**
	 * Called by makeIndex, which always passes 0.
	 */
	public interface SyncMaterialsCallback {
		void onComplete(int result);
	}

	/**
	 * Calls the endpoints one after another, and each step runs only if the previous one returned
	 * status "OK". On any non-OK status the server's error message is shown, and its button
	 * finishes the activity.
	 */
	public void syncMaterials(final SyncMaterialsCallback callback) {
		showProgress(true, R.string.loading);

		try {
			// The add-on flag is sent as "1" or "0", so the material list can differ for add-on
			// orders.
			CommonResult result = mWebClientHelper.create("material/get-material-list")
					.put("add_order", extraAddOrderFlg ? "1" : "0")
					.doPost();

			if (TextUtils.equals(result.getStatus(), "OK")) {
				mSQLiteHelper.syncCategories(result.getData().optJSONArray("category"));
				mSQLiteHelper.syncMaterials(result.getData().optJSONArray("material"));
				// Add-on orders skip the rules and campaigns requests and never update syncDate,
				// so they do not let a later visit skip the sync.
				if (!extraAddOrderFlg) {
					result = mWebClientHelper.create("order-ruler/get-order-ruler").doPost();
					if (TextUtils.equals(result.getStatus(), "OK")) {
						JSONArray ruler_one = result.getData().optJSONArray("ruler_one");
						JSONArray ruler_two = result.getData().optJSONArray("ruler_two");
						JSONArray ruler_five = result.getData().optJSONArray("ruler_five");

						mSQLiteHelper.syncOrderRules(ruler_one, ruler_two, ruler_five);

						result = mWebClientHelper.create("order/get-shop-campaigns").doPost();
						if (TextUtils.equals(result.getStatus(), "OK")) {
							mSQLiteHelper.syncCampaign(result.getData().optJSONArray("campaigns"));

							// The sync time is written only after all three requests succeed, so a
							// partial sync never lets couldSkipSyncMaterials skip the next one.
							mAppPref.edit().syncDate().put(Formatter.dateTime.format(new Date())).apply();

							makeIndex(callback);
						} else {
							showMessage(result.getErrorMsg(), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
							showProgress(false, null);
						}
					} else {
						showMessage(result.getErrorMsg(), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
						showProgress(false, null);
					}
				} else {
					makeIndex(callback);
				}
			} else {
				showMessage(result.getErrorMsg(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				showProgress(false, null);
			}
		} catch (Exception e) {
			Log.e("OrderActivity", "syncMaterials Exception", e);

			// When a request throws, the app keeps working offline if some earlier sync succeeded;
			// with no sync ever recorded it cannot build an index and shows the network error
			// instead.
			if (!TextUtils.isEmpty(mAppPref.syncDate().get())) {
				makeIndex(callback);
			} else {
				showMessage(getString(R.string.internet_error), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			}
			showProgress(false, null);
		}
	}

	protected void makeIndex(SyncMaterialsCallback callback) {
		// refreshIndex returns the order lines whose materials are no longer in the catalogue; the
		// index itself is shared state read later by setViews and onBackPressed.
		ArrayList<DailyOrderDetailInfo> removedMaterials = mOrderIndex.refreshIndex(extraOrderCode, extraAddOrderFlg);

		if (!TextUtils.isEmpty(extraOrderCode)) {
			// When editing an existing order, the flag stored on that order replaces the intent
			// extra, so the fragments built later use the order's own flag.
			extraAddOrderFlg = mOrderIndex.getOrder().getAddOrderFlg() == 1;
		}

		if (removedMaterials.size() > 0) {
			// Two removed lines A (2 kg) and B (1 box) produce "\nA(2kg),\nB(1box)," with the
			// trailing comma kept.
			StringBuffer msg = new StringBuffer();
			for (DailyOrderDetailInfo orderDetailInfo : removedMaterials) {
				msg.append("\n");
				msg.append(orderDetailInfo.getMaterialName());
				msg.append("(");
				msg.append(orderDetailInfo.getApplyNum());
				msg.append(orderDetailInfo.getUnit());
				msg.append("),");
			}
			showProgress(false, null);
			// The editor is not shown yet; it appears only after the user confirms removal in the
			// dialog.
			showRemovedMaterials(msg.toString(), removedMaterials);
		} else {
			showProgress(false, null);
			setViews();
		}

		// The callback fires as soon as the dialog or editor has been requested, not after the
		// user answers the dialog.
		if (callback != null) {
			callback.onComplete(0);
		}
	}

	protected void showRemovedMaterials(String msg, final ArrayList<DailyOrderDetailInfo> removedMaterials) {
		new AlertDialog.Builder(this)
				.setTitle(android.R.string.dialog_alert_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(getString(R.string.daily_order_material_removed, msg))
				.setCancelable(false)
				.setPositiveButton(R.string.daily_order_material_removed_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming drops each unavailable line from the index before the editor
						// opens; declining closes the screen with the order untouched.
						for (DailyOrderDetailInfo orderDetailInfo : removedMaterials) {
							mOrderIndex.removeOrderDetail(orderDetailInfo);
						}
						setViews();
					}
				})
				.setNegativeButton(R.string.daily_order_material_removed_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}

	protected void setViews() {
		try {
			// With no categories there is nothing to order, so the user can only close the screen.
			if (mOrderIndex.getCategories().size() == 0) {
				new AlertDialog.Builder(OrderActivity.this)
						.setMessage(R.string.no_materials)
						.setTitle(android.R.string.dialog_alert_title)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								OrderActivity.this.finish();
							}
						})
						.show();
			} else {

				currentFragment = EditOrderFragment_.builder()
						.extraOrderCode(extraOrderCode)
						.extraAddOrderFlg(extraAddOrderFlg)
						.build();
				getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment).commit();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Swaps the editor for the pending-submission screen, passing the order code, the total, the
	 * fix-order flag, the picture paths and the add-on flag.
	 */
	public void previewOrder(String argTotalCount, boolean isFixOrder) {
		currentFragment = PendingSubmissionFragment_.builder()
				.argOrderCode(extraOrderCode)
				.argTotalCount(argTotalCount)
				.argIsFixOrder(isFixOrder)
				.picPathList(picPathList)
				.extraAddOrderFlg(extraAddOrderFlg)
				.build();
		try {
			getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment).commit();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public void setMustSync(boolean isMustSync) {
		this.isMustSync = isMustSync;
	}

	@Override
	public void onBackPressed() {
		// Back from the pending-submission screen normally returns to a fresh editor with
		// campaigns hidden; setBackPressed(true) turns it into a normal exit.
		if (currentFragment instanceof PendingSubmissionFragment) {
			if (!isBackPressed) {
				currentFragment = EditOrderFragment_.builder()
						.extraOrderCode(extraOrderCode)
						.isMustSync(isMustSync)
						.showCamsOnNewOrder(false)
						.extraAddOrderFlg(extraAddOrderFlg)
						.build();
				try {
					getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment).commit();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			} else {
				super.onBackPressed();
			}
		} else if (currentFragment instanceof EditOrderFragment && ((EditOrderFragment) currentFragment).isSearchViewVisible()) {
			((EditOrderFragment) currentFragment).hideSearchView();
		} else if (currentFragment instanceof EditOrderFragment) {
			// Only a new order with at least one line prompts before leaving; an existing order or
			// an empty new order exits directly.
			if (TextUtils.isEmpty(extraOrderCode)) {
				if (mOrderIndex.getOrderDetailMap().size() > 0) {
					new AlertDialog.Builder(OrderActivity.this)
							.setMessage(R.string.new_order_need_to_save)
							.setTitle(android.R.string.dialog_alert_title)
							.setPositiveButton(R.string.new_order_do_not_save, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Discarding clears any cached lines so a stale draft is not
									// offered again.
									mSQLiteHelper.clearCachedOrderDetails();
									OrderActivity.super.onBackPressed();
								}
							})
							.setNegativeButton(R.string.new_order_do_temp_save, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Keeping a draft stores the current lines, together with the
									// save time and the add-on flag as 1 or 0.
									mSQLiteHelper.setCachedOrderDetails(mOrderIndex.getOrderDetailMap().values());
									mAppPref.edit()
											.cachedOrderDetailTime().put(System.currentTimeMillis())
											.cachedOrderDetailAddFlg().put(extraAddOrderFlg ? 1L : 0L)
											.apply();
									OrderActivity.super.onBackPressed();
								}
							})
							.show();
				} else {
					super.onBackPressed();
				}
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Only the editor shows running counts, so calls made while the pending-submission screen is
	 * showing are ignored.
	 */
	public void refreshOrderedCountAndTotal() {
		if (currentFragment instanceof EditOrderFragment) {
			((EditOrderFragment) currentFragment).refreshOrderedCountAndTotal();
		}
	}

	protected void onDecoderReturn(Intent data) {
		// Only a non-empty "text" result is pushed into the editor's search box.
		if (currentFragment instanceof EditOrderFragment && data != null && !TextUtils.isEmpty(data.getStringExtra("text"))) {
			((EditOrderFragment) currentFragment).setSearchViewText(data.getStringExtra("text"));
		}
	}

	protected void onActivityResult() {
		if (currentFragment instanceof EditOrderFragment) {
			((EditOrderFragment) currentFragment).activityResultRefreshDate();
		}

		// Refreshes the totals after the editor reloads its data.
		refreshOrderedCountAndTotal();
	}

	public void setBackPressed(boolean isBackPressed) {
		this.isBackPressed = isBackPressed;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// EasyPermissions parses the result and calls back onPermissionsGranted or
		// onPermissionsDenied on this activity.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		ToastUtils.showToast(this, getString(R.string.perms_success));
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		ToastUtils.showToast(this, getString(R.string.perms_failed));

		// A permanently denied permission cannot be requested again, so the user is offered the
		// system settings screen.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			new AppSettingsDialog.Builder(this)
					.setPositiveButton(R.string.setting_privacy_policy_ok)
					.setNegativeButton(R.string.setting_privacy_policy_no)
					.build().show();
		}
	}
}
