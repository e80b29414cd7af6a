/*
 * Starts the app's background jobs for challenges and vouchers, user accounts, route planning and
 * editing, data sync, search and offline maps. Each companion function may build a loader Dialog
 * on the calling thread and may wrap values in Kotlin Ref holders. It then constructs one task
 * object and invokes it inside doAsync, passing the AnkoAsyncContext. The dialog must be built
 * before doAsync, because the background block never creates one. The two sync functions first
 * work out the minutes since the last sync from Helper timestamps and the local SavedRoutes
 * database, and show a loader only when a sync is due.
 */
package be.misano.infrastructure

import android.app.Dialog
import android.content.Context

import be.misano.R

import com.mapbox.mapboxsdk.geometry.LatLng

import java.util.concurrent.TimeUnit

import kotlin.jvm.internal.Ref

import org.jetbrains.anko.doAsync

/**
 * Entry points for the app's background work. Each function builds an optional loader dialog on
 * the calling thread, then constructs and runs the matching task inside Anko's doAsync, so the task
 * runs off the main thread. Every function returns at once, and results come back only through
 * the callback.
 */
class AsyncTasks {

    /**
     * The functions are called as AsyncTasks.name without an instance, and they share no mutable
     * state. Each call makes its own dialog, holders and task.
     */
    companion object {

        // The existing tasks share their loader and result through these holders.
        private fun <T> ref(value: T) = Ref.ObjectRef<T>().apply { element = value }

        /**
         * For a Boolean argument, Kotlin resolves to this non-generic overload rather than the
         * generic one. So ref(isSaved) and ref(isFarApart) produce a BooleanRef, not an
         * ObjectRef<Boolean>, and the task constructors receiving them rely on that type.
         */
        private fun ref(value: Boolean) = Ref.BooleanRef().apply { element = value }

        /**
         * The callback takes ChallengeGroupApp?, so callers must handle a null result.
         */
        fun getLatestChallenge(context: Context, activity: Context, showLoader: Boolean, loaderText: String, callback: (ChallengeGroupApp?) -> Unit) {
            // The dialog is built on `activity` because a dialog window needs an activity context,
            // while `context` goes to the task. When showLoader is false, loaderDialog is null and
            // nothing is passed to Helper.showLoader.
            val loaderDialog = if (showLoader) {
                Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            } else null

            // This starts as null; only its current value goes into the holder built by ref.
            var challengeGroup: ChallengeGroupApp? = null
            // Inside doAsync, `this` is the AnkoAsyncContext, which the task receives through
            // invoke.
            doAsync { GetLatestChallengeTask(context, ref(challengeGroup), showLoader, ref(loaderDialog), callback).invoke(this) }
        }

        /**
         * endPoint and voucherCode are forwarded unchanged, and the outcome reaches the caller
         * only as a String through the callback.
         */
        fun activateChallengeFromScratch(endPoint: String, voucherCode: String, context: Context, activity: Context, showLoader: Boolean, loaderText: String, callback: (String) -> Unit) {
            val loaderDialog = if (showLoader) {
                Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            } else null

            doAsync {
                ActivateChallengeFromScratchTask(context, endPoint, voucherCode, showLoader, ref(loaderDialog), callback).invoke(this)
            }
        }

        /**
         * Same parameters and argument order as activateChallengeFromScratch, but a different task
         * is built.
         */
        fun downloadChallenge(endPoint: String, voucherCode: String, context: Context, activity: Context, showLoader: Boolean, loaderText: String, callback: (String) -> Unit) {
            val loaderDialog = if (showLoader) {
                Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            } else null

            doAsync {
                DownloadChallengeTask(context, endPoint, voucherCode, showLoader, ref(loaderDialog), callback).invoke(this)
            }
        }

        /**
         * Unlike the challenge downloads, no voucher code is forwarded, only the endpoint.
         */
        fun downloadZcard(endPoint: String, context: Context, activity: Context, showLoader: Boolean, loaderText: String, callback: (String) -> Unit) {
            val loaderDialog = if (showLoader) {
                Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            } else null

            doAsync {
                DownloadZcard(context, endPoint, showLoader, ref(loaderDialog), callback).invoke(this)
            }
        }

        /**
         * nameRoute goes to the task with the endpoint; the callback takes a nullable
         * LocalSavedRoute.
         */
        fun downloadQrCodePro(endPoint: String, nameRoute: String, context: Context, activity: Context, showLoader: Boolean, loaderText: String, callback: (LocalSavedRoute?) -> Unit) {
            val loaderDialog = if (showLoader) {
                Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            } else null

            doAsync {
                DownloadQrCodePro(context, endPoint, nameRoute, showLoader, ref(loaderDialog), callback).invoke(this)
            }
        }

        /**
         * Same loader pattern; only the endpoint reaches the task.
         */
        fun challengeAlreadyBought(endPoint: String, context: Context, activity: Context, showLoader: Boolean, loaderText: String, callback: (String) -> Unit) {
            val loaderDialog = if (showLoader) {
                Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            } else null

            doAsync {
                ChallengeAlreadyBoughtTask(context, endPoint, showLoader, ref(loaderDialog), callback).invoke(this)
            }
        }

        /**
         * androidToken and androidOrderId are both Strings and are passed in this order after
         * endPoint. Swapping them at a call site would still compile.
         */
        fun validateChallengeAndroid(endPoint: String, androidToken: String, androidOrderId: String, context: Context, activity: Context, showLoader: Boolean, loaderText: String, callback: (String) -> Unit) {
            val loaderDialog = if (showLoader) {
                Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            } else null

            doAsync {
                ValidateChallengeAndroidLambda(context, endPoint, androidToken, androidOrderId, showLoader, ref(loaderDialog), callback).invoke(this)
            }
        }

        /**
         * isSaved starts false and is wrapped through the Boolean overload, so SaveRouteTask
         * receives a BooleanRef.
         */
        fun saveRoute(segments: List<SegmentBetweenNodes>, routename: String, context: Context, activity: Context, showLoader: Boolean, loaderText: String, callback: (LocalSavedRoute?) -> Unit) {
            var isSaved = false
            val loaderDialog = if (showLoader) {
                Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            } else null

            doAsync { SaveRouteTask(segments, routename, context, ref(isSaved), showLoader, ref(loaderDialog), callback).invoke(this) }
        }

        fun saveShownRoute(route: LocalSavedRoute, segments: List<SegmentBetweenNodes>, context: Context, activity: Context, showLoader: Boolean, loaderText: String, callback: (LocalSavedRoute?) -> Unit) {
            var isSaved = false
            val loaderDialog = if (showLoader) {
                Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            } else null

            // Unlike saveRoute, this task receives isSaved and loaderDialog as plain values, not
            // holders, so its constructor types differ even though the flow matches.
            doAsync { SaveShownRouteTask(route, segments, context, isSaved, showLoader, loaderDialog, callback).invoke(this) }
        }

        /**
         * The mail address is forwarded as given.
         */
        fun newPassword(mail: String, context: Context, activity: Context, showLoader: Boolean, loaderText: String, callback: (String) -> Unit) {
            val loaderDialog = if (showLoader) {
                Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            } else null

            doAsync {
                NewPasswordAsyncTask(context, mail, showLoader, ref(loaderDialog), callback).invoke(this)
            }
        }

        /**
         * registerResult starts null inside its holder. loginMethod is passed after context, which
         * is not the order of this function's parameters.
         */
        fun register(user: MobileUser, context: Context, activity: Context, showLoader: Boolean, loaderText: String, loginMethod: String, callback: (String) -> Unit) {
            var registerResult: String? = null

            val loaderDialog = if (showLoader) {
                Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            } else null

            doAsync { RegisterUserTask(ref(registerResult), user, context, loginMethod, showLoader, ref(loaderDialog), callback).invoke(this) }
        }

        /**
         * There is no callback, so the caller learns nothing about the outcome. The dialog, if
         * any, is handed to the task in a holder.
         */
        fun insertAppCheckin(data: AppCheckin, context: Context, activity: Context, showLoader: Boolean, loaderText: String) {
            var loaderDialog = if (showLoader) {
                Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            } else null

            doAsync { AppCheckinInsert(context, data, showLoader, ref(loaderDialog)).invoke(this) }
        }

        /**
         * LoginAttempt takes its arguments in a different order from this function:
         * passwordIsHashed and loginMethod come before the result holder, and the password follows
         * it.
         */
        fun login(username: String, password: String, loginMethod: String, context: Context, activity: Context, showLoader: Boolean, loaderText: String, passwordIsHashed: Boolean, callback: (String) -> Unit) {
            var loginResult: String? = null
            val loaderDialog = if (showLoader) {
                Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            } else null

            doAsync { LoginAttempt(username, passwordIsHashed, loginMethod, ref(loginResult), password, context, showLoader, ref(loaderDialog), callback).invoke(this) }
        }

        fun syncRouteDatabase(context: Context, activity: Context, showLoader: Boolean, loaderText: String, callback: (String) -> Unit) {
            val loaderDialog = if (showLoader) {
                Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            } else null

            // The dialog is passed directly rather than through ref, unlike most tasks here.
            doAsync { SyncRouteDatabaseTask(context, showLoader, loaderDialog, callback).invoke(this) }
        }

        fun editUserData(user: MobileUser, context: Context, activity: Context, showLoader: Boolean, loaderText: String, callback: (String) -> Unit) {
            var loaderDialog = if (showLoader) {
                Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            } else null

            // loaderDialog is declared var but never reassigned, and it is passed directly, not in
            // a holder.
            doAsync { EditUserDataTask(context, user, showLoader, loaderDialog, callback).invoke(this) }
        }

        fun refreshUserData(user: MobileUser, context: Context, activity: Context, showLoader: Boolean, loaderText: String, callback: (String) -> Unit) {
            val loaderDialog = if (showLoader) {
                Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            } else null

            // Same pattern as the other user-data tasks; the MobileUser instance is forwarded as
            // is.
            doAsync { RefreshUserDataTask(context, user, showLoader, ref(loaderDialog), callback).invoke(this) }
        }

        fun deleteUserData(user: MobileUser, context: Context, activity: Context, showLoader: Boolean, loaderText: String, callback: (String) -> Unit) {
            val loaderDialog = if (showLoader) {
                Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            } else null

            // Same pattern as refreshUserData, with a different task.
            doAsync { DeleteUserDataTask(context, user, showLoader, ref(loaderDialog), callback).invoke(this) }
        }

        /**
         * There is no showLoader parameter: a loader appears exactly when a sync is judged
         * necessary, and never otherwise.
         */
        fun getAllSuggestedRoutes(context: Context, activity: Context, loaderText: String, callback: (Boolean) -> Unit) {
            var isUpdated = false
            val lastSyncData = Helper.getLastSyncSuggestedRoutes(context)
            val currentTimestamp = System.currentTimeMillis()

            val difference = currentTimestamp - lastSyncData
            // toMinutes truncates. For example, 179,999 ms since the last sync gives 2 minutes. A
            // stored timestamp later than the current clock gives a negative value, so only an
            // empty table would then trigger a sync.
            val dif = TimeUnit.MILLISECONDS.toMinutes(difference)

            var needsSync = false
            var loaderDialog: Dialog? = null

            // The table is created before counting so the count query has a table on a fresh
            // install. The connection is closed before the background block, yet the same dbHelper
            // instance is handed to the task.
            val dbHelper = DbHelper(context, "SavedRoutes")
            dbHelper.openOrCreateDb()
            dbHelper.createSavedRoutesTable()
            var numberOfRoutes = dbHelper.numberOfSuggestedRoutes
            dbHelper.close()

            // Resync after two days (in minutes) or when no suggested routes are stored yet
            if (dif > Helper.minsToWaitForSuggestedRouteSync || numberOfRoutes < 1) {
                // needsSync and the dialog are set together, so the task receives a non-null
                // dialog only when a sync is due.
                needsSync = true
                loaderDialog = Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            }
            doAsync {
                // isUpdated and numberOfRoutes are passed by value; the callback's Boolean is the
                // only result path.
                GetAllSuggestedRoutesTask(needsSync, context, isUpdated, numberOfRoutes, dbHelper, loaderDialog, callback).invoke(this)
            }
        }

        /**
         * calcScore, scoreForChallengeId and showNameInRanking are forwarded unchanged to
         * SyncMyRoutesTask.
         */
        fun syncMyRoutes(calcScore: Int, scoreForChallengeId: Int, showNameInRanking: Int, context: Context, activity: Context, loaderText: String, callback: (Boolean) -> Unit) {
            var isUpdated = false
            val lastSyncData = Helper.getLastSyncMyRoutes(context)
            val currentTimestamp = System.currentTimeMillis()

            val difference = currentTimestamp - lastSyncData
            val dif = TimeUnit.MILLISECONDS.toMinutes(difference)

            var needsSync = false

            // The POI check reads the clock again, separately from currentTimestamp, and decides
            // independently of the route-data sync.
            val lastSyncPoi = Helper.getLastSyncPoi(context)
            val differencePoi = System.currentTimeMillis() - lastSyncPoi
            val difPoi = TimeUnit.MILLISECONDS.toMinutes(differencePoi)

            var needPoiSynced = false

            // POIs are synced at most every 60 hours (in minutes)
            if(difPoi >= Helper.minsToWaitForPoiSync){
                needPoiSynced = true
            }

            var loaderDialog: Dialog? = null

            val dbHelper = DbHelper(context, "SavedRoutes")
            dbHelper.openOrCreateDb()

            // The `?.id!!` chain throws a NullPointerException on the calling thread when no user
            // data is stored or its id is null. This happens before any dialog or task exists, so
            // a logged-in user is a precondition. The routes list is read here, on the calling
            // thread, and passed to the task.
            val allLocalRoutesForSync = dbHelper.getAllLocalSavedRoutesForSync(Helper.getUserData(context)?.id!!, true)
            dbHelper.close()

            // This uses >=, whereas the suggested-route check uses >. An elapsed time exactly
            // equal to the threshold triggers a sync here but not there. A sync needed only for
            // POIs shows no loader.
            if (dif >= Helper.minsToWaitForDataSync) {
                needsSync = true
                loaderDialog = Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            }
            doAsync {
                // needPoiSynced and needsSync are passed separately, so the task is told about
                // each kind of sync on its own.
                SyncMyRoutesTask(needsSync, context, isUpdated, allLocalRoutesForSync, dbHelper, calcScore, scoreForChallengeId, showNameInRanking, needPoiSynced, loaderDialog, callback).invoke(this)
            }
        }

        fun searchPlace(routeSearch: String, context: Context, activity: Context, showLoader: Boolean, loaderText: String, callback: (String) -> Unit) {
            var searchResult = ""

            val loaderDialog = if (showLoader) {
                Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            } else null

            // showLoader itself is not forwarded, only the possibly null dialog. searchResult is
            // passed by value as an immutable String.
            doAsync { SearchPlaceTask(context, searchResult, routeSearch, loaderDialog, callback).invoke(this) }
        }

        fun searchForSuggestedRoutes(minDistance: Int, maxDistance: Int, place: SearchPlace, language: String, context: Context, activity: Context, showLoader: Boolean, loaderText: String, callback: (List<SuggestedRouteApi>) -> Unit) {
            var suggestedRoutes: List<SuggestedRouteApi>? = null

            val loaderDialog = if (showLoader) {
                Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            } else null

            // As with searchPlace, the task gets the dialog but not showLoader. suggestedRoutes is
            // passed as a null value, not a holder.
            doAsync {
                SearchForSuggestedRoutesTask(context, suggestedRoutes, minDistance, maxDistance, place, language, loaderDialog, callback).invoke(this)
            }
        }

        /**
         * routeString may be null and is forwarded without a check; the callback takes nullable
         * NetworkData.
         */
        fun getNetworkDataWithSegments(routeString: String?, context: Context, activity: Context, showLoader: Boolean, loaderText: String, callback: (NetworkData?) -> Unit) {
            val loaderDialog = if (showLoader) {
                Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            } else null

            doAsync { NetworkDataWithSegmentsTask(context, routeString, showLoader, ref(loaderDialog), callback).invoke(this) }
        }

        /**
         * Both instructions and routeString are nullable and are forwarded unchecked.
         */
        fun getNavigationData(instructions: String?, routeString: String?, context: Context, activity: Context, showLoader: Boolean, loaderText: String, callback: (NetworkData?) -> Unit) {
            val loaderDialog = if (showLoader) {
                Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            } else null

            doAsync { NavigationDataLoader(context, instructions, routeString, showLoader, ref(loaderDialog), callback).invoke(this) }
        }

        /**
         * first() and last() throw NoSuchElementException if either node's coordinates list is
         * empty, and this happens on the calling thread before any dialog or task is created.
         */
        fun getPathBetweenNodes(nodes: List<Node>, tracks: List<Track>, startNode: Node, endNode: Node, context: Context, activity: Context, showLoader: Boolean, loaderText: String, callback: (List<SegmentBetweenNodes>?) -> Unit) {
            // The loader is only shown when the nodes are far enough apart for the calculation to take noticeable time
            val isFarApart = GeoCalculations.calculateDistance(startNode.geometry.coordinates.first(), startNode.geometry.coordinates.last(), endNode.geometry.coordinates.first(), endNode.geometry.coordinates.last()) > 5

            var loaderDialog: Dialog? = null
            // When showLoader is true but the nodes are close, no dialog is built. The task still
            // receives showLoader as true, together with a holder containing a null dialog.
            if (showLoader && isFarApart) {
                loaderDialog = Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            }
            var segmentsPathBetweenPoints: List<SegmentBetweenNodes>? = null
            // isFarApart goes in as a BooleanRef through the Boolean overload, and
            // segmentsPathBetweenPoints starts as null in an ObjectRef.
            doAsync { PathBetweenNodesTask(showLoader, ref(isFarApart), startNode, endNode, ref(segmentsPathBetweenPoints), nodes, tracks, context, ref(loaderDialog), callback).invoke(this) }
        }

        /**
         * minDistance and maxDistance are forwarded unchecked, so no ordering between them is
         * enforced here.
         */
        fun getLoop(nodes: List<Node>, tracks: List<Track>, startNode: Node, minDistance: Int, maxDistance: Int, context: Context, activity: Context, showLoader: Boolean, loaderText: String, callback: (List<SegmentBetweenNodes>?) -> Unit) {
            val loaderDialog = if (showLoader) {
                Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            } else null

            var loop: List<SegmentBetweenNodes>? = null
            doAsync { GetLoopTask(showLoader, startNode, minDistance, maxDistance, nodes, tracks, ref(loop), context, ref(loaderDialog), callback).invoke(this) }
        }

        fun redrawFirstPoint(nodes: List<Node>, tracks: List<Track>, segmentsRoute: List<SegmentBetweenNodes>, clickedNodes: List<Node>, context: Context, activity: Context, showLoader: Boolean, loaderText: String, callback: (Node?) -> Unit) {
            var loaderDialog: Dialog? = null
            if (showLoader) {
                loaderDialog = Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            }
            // The callback is typed Node?, and the task receives showLoader, the dialog holder,
            // the callback and clickedNodes in that order.
            doAsync { RedrawFirstPointAsyncTask(showLoader, ref(loaderDialog), callback, clickedNodes).invoke(this) }
        }

        fun redrawRoute(nodes: List<Node>, tracks: List<Track>, segmentsRoute: List<SegmentBetweenNodes>, clickedNodes: List<Node>, context: Context, activity: Context, showLoader: Boolean, loaderText: String, callback: (List<SegmentBetweenNodes>?) -> Unit) {
            var loaderDialog: Dialog? = null
            var newSegments: List<SegmentBetweenNodes>? = null

            if (showLoader) {
                loaderDialog = Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            }

            // newSegments starts null in its holder, and clickedNodes comes first in the task's
            // argument list.
            doAsync { RedrawRouteAsyncTask(clickedNodes, ref(newSegments), nodes, tracks, context, showLoader, ref(loaderDialog), callback).invoke(this) }
        }

        /**
         * Same signature and argument order as redrawRoute, but ReverseRouteTask is built instead.
         */
        fun reverseRoute(nodes: List<Node>, tracks: List<Track>, segmentsRoute: List<SegmentBetweenNodes>, clickedNodes: List<Node>, context: Context, activity: Context, showLoader: Boolean, loaderText: String, callback: (List<SegmentBetweenNodes>?) -> Unit) {
            var loaderDialog: Dialog? = null
            var newSegments: List<SegmentBetweenNodes>? = null

            if (showLoader) {
                loaderDialog = Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            }

            doAsync { ReverseRouteTask(clickedNodes, ref(newSegments), nodes, tracks, context, showLoader, ref(loaderDialog), callback).invoke(this) }
        }

        /**
         * redraw and draggedNodeId are passed straight to the task, and the result is delivered
         * as a DragResult.
         */
        fun redrawRouteAfterDrag(nodes: List<Node>, tracks: List<Track>, segments: List<SegmentBetweenNodes>, clickedNodes: MutableList<Node>, draggedNodeId: Int, newPoint: LatLng, redraw: Boolean, context: Context, activity: Context, showLoader: Boolean, loaderText: String, callback: (DragResult?) -> Unit) {
            var loaderDialog: Dialog? = null
            var dragResult: DragResult? = null
            if (showLoader) {
                loaderDialog = Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            }
            // newPoint is a Mapbox LatLng. dragResult starts null in a holder, and draggedNodeId
            // is forwarded after tracks.
            doAsync { RedrawRouteAfterDragAsyncTask(clickedNodes, nodes, newPoint, ref(dragResult), redraw, context, tracks, draggedNodeId, showLoader, ref(loaderDialog), callback).invoke(this) }
        }

        /**
         * This shares the DragResult callback type with redrawRouteAfterDrag. deletedNodeId is
         * handed to the task together with clickedNodes.
         */
        fun deleteRoutePoint(nodes: List<Node>, tracks: List<Track>, segmentsRoute: List<SegmentBetweenNodes>, clickedNodes: MutableList<Node>, deletedNodeId: Int, context: Context, activity: Context, showLoader: Boolean, loaderText: String, callback: (DragResult?) -> Unit) {
            var loaderDialog: Dialog? = null
            var dragResult: DragResult? = null
            if (showLoader) {
                loaderDialog = Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            }
            // deletedNodeId leads the task's arguments, followed by the mutable clickedNodes list
            // and a holder whose DragResult starts null.
            doAsync { DeleteRoutePointTask(deletedNodeId, clickedNodes, ref(dragResult), context, nodes, tracks, showLoader, ref(loaderDialog), callback).invoke(this) }
        }

        fun getElevationData(segments: List<SegmentBetweenNodes>, route: LocalSavedRoute, context: Context, activity: Context, showLoader: Boolean, loaderText: String, callback: (String?) -> Unit) {
            val loaderDialog = if (showLoader) {
                Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            } else null

            // The route and its segments are both forwarded; the callback takes a nullable String.
            doAsync { GetElevationDataTask(context, segments, route, showLoader, ref(loaderDialog), callback).invoke(this) }
        }

        fun getRouteByCode(routeCode: String, nameRoute: String, context: Context, activity: Context, showLoader: Boolean, loaderText: String, callback: (LocalSavedRoute?) -> Unit) {
            val loaderDialog = if (showLoader) {
                Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            } else null

            // routeCode and nameRoute are forwarded in that order; the callback takes a nullable
            // LocalSavedRoute.
            doAsync { RouteByCodeLookup(context, routeCode, nameRoute, showLoader, ref(loaderDialog), callback).invoke(this) }
        }

        fun getBoundsForRoute(segments: List<SegmentBetweenNodes>, context: Context, activity: Context, showLoader: Boolean, loaderText: String, callback: (List<Double>?) -> Unit) {
            val loaderDialog = if (showLoader) {
                Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            } else null

            // No context reaches this task, only the segments, the flag and the dialog passed
            // directly. The callback takes a nullable List<Double>.
            doAsync { GetBoundsForRouteTask(segments, showLoader, loaderDialog, callback).invoke(this) }
        }

        fun shareRoute(groupId: Int, userId: Int, nodeList: String, distance: Double, context: Context, activity: Context, showLoader: Boolean, loaderText: String, callback: (ShareResult?) -> Unit) {
            val loaderDialog = if (showLoader) {
                Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            } else null

            // ShareRouteTask takes distance before nodeList, the reverse of this function's
            // parameters; the dialog is passed directly.
            doAsync { ShareRouteTask(context, groupId, userId, distance, nodeList, showLoader, loaderDialog, callback).invoke(this) }
        }

        fun getAllSavedRoutes(userId: Int, withOnlineRoutes: Boolean, context: Context, activity: Context, showLoader: Boolean, loaderText: String, callback: (List<LocalSavedRoute>?) -> Unit) {
            val loaderDialog = if (showLoader) {
                Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            } else null

            var savedRoutes: List<LocalSavedRoute>? = null
            // savedRoutes is passed as a null value, not a holder, and withOnlineRoutes is
            // forwarded unchanged.
            doAsync { GetAllSavedRoutesTask(context, savedRoutes, userId, withOnlineRoutes, showLoader, loaderDialog, callback).invoke(this) }
        }

        fun deleteOfflineMap(nameOfflineMap: String, context: Context, activity: Context, showLoader: Boolean, loaderText: String, callback: (Boolean) -> Unit) {
            val loaderDialog = if (showLoader) {
                Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }
            } else null

            // The task receives `activity` rather than `context` as its first argument.
            doAsync { DeleteOfflineMapTask(activity, nameOfflineMap, showLoader, ref(loaderDialog), callback).invoke(this) }
        }

        fun downloadDirections(isVirtual: Boolean, routedata: String, context: Context, activity: Context, loaderText: String, callback: (String?) -> Unit) {
            var directions: String? = null

            var loaderDialog: Dialog? = null
            // There is no showLoader parameter, so a loader dialog is built and passed to
            // Helper.showLoader on every call.
            loaderDialog = Dialog(activity, R.style.LoaderDialog).also { Helper.showLoader(loaderText, it) }

            // routedata comes first, and directions starts null in its own holder, next to the
            // dialog holder.
            doAsync { DownloadDirections(routedata, context, ref(directions), ref(loaderDialog), callback).invoke(this) }
        }
    }
}
