/*
 * Shows the advertisements of one developer project as a refreshable, pageable list. The project
 * comes in as JSON in the activity intent, written by startDevelopersProjectAddsActivity. Its
 * title goes to the toolbar, a first load event is sent, and the list is then redrawn each time
 * the state for that project id changes. A Value state shows the adverts plus an optional
 * load-more row, which requests the next page when it is bound. Error and Loading states replace
 * the list with placeholders. A count label follows scrolling through one scroll listener, which
 * is cleared before each re-add.
 */
package application.ui

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.AppEvent

import application.send
import application.state
import application.ui.discover.AdvertItemType
import application.ui.discover.ERROR_TAG
import application.ui.discover.advertItem
import application.ui.discover.countLabelText
import application.ui.discover.showFullErrorState
import application.ui.discover.showSmallErrorState

import com.google.android.material.snackbar.Snackbar

import common.extensions.activity
import common.extensions.beGone
import common.extensions.beVisibleIf
import common.extensions.fadeIn
import common.extensions.fadeOut
import common.extensions.imageDimensions
import common.extensions.handleAndResolveError
import common.extensions.loadingEffect
import common.extensions.showInfoSnackBar
import common.extensions.string
import common.rx.whenAttached
import common.support.ListItem
import common.support.RecyclerListView
import common.support.showAs

import functional.State
import functional.Update

import gson.gson

import model.advertisements.AdvertisementsWrapper
import model.advertisements.Countable
import model.advertisements.DevelopersProject
import model.advertisements.DevelopersProjectId

import sk.azet.nehnutelnosti.R

/**
 * The body runs inside whenAttached, and bind registers the render callback on the state stream of
 * this project's id.
 */
fun View.developersProjectAdds() = whenAttached { bind ->
  val project = gson.fromJson(
    activity.intent.getStringExtra(DevelopersProject::class.java.name),
    DevelopersProject::class.java
  )
  findViewById<Toolbar>(R.id.toolbar).title = project.title

  // The first load is sent before binding, so the first states rendered may be Loading rather than
  // Value.
  send(AppEvent.LoadDevelopersProjectAdds(project.idProject, activity.imageDimensions))

  bind(state.developersProject(project.idProject)) { state ->

    when (state) {
      is State.Value -> {

        // This runs on every Value render, and setOnRefreshListener replaces any earlier listener
        // rather than adding another one.
        findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener {
          send(
            AppEvent.LoadDevelopersProjectAdds(
              project.idProject,
              activity.imageDimensions
            )
          )
        }

        val data = state.value
        val adverts = data.advertisements

        // With no adverts the list is a single empty placeholder. Otherwise there is one row per
        // advert plus a trailing load-more row when canLoadMore is true. For example, 3 adverts
        // with canLoadMore set give 4 rows.
        findViewById<RecyclerListView>(R.id.developers_project_adds).show(
          if (adverts.advertisements.isEmpty()) {
            emptyItem()
          } else {
            adverts.advertisements.map { advert ->
              advertItem(
                advert,
                AdvertItemType.NORMAL,
                true
              )
            }.plus(
              if (data.advertisements.canLoadMore) {
                listOf(loadMoreAdds(project.idProject, data))
              } else {
                emptyList<ListItem>()
              }
            )
          })

        // The label is wired after the list is shown, so its initial text is computed against the
        // new rows.
        setupCountLabel(adverts)

        val refresh = data.refresh
        // A failed refresh overwrites the list just shown with a full error state whose retry
        // sends the same load event, and it hides the count label.
        when (refresh) {
          is Update.Error -> {
            hideCountLabel()
            findViewById<RecyclerListView>(R.id.developers_project_adds).show(
              listOf(
                showFullErrorState(refresh.value,
                  event = AppEvent.LoadDevelopersProjectAdds(
                    project.idProject,
                    activity.imageDimensions
                  )
                )
              )
            )
            // The error value is nullable, and it is only resolved when present.
            refresh.value?.let { context.handleAndResolveError(it) }
          }
          else -> {}
        }

        // The spinner is on only while a refresh is Running, so it stops after both success and
        // error.
        findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = refresh is Update.Running
      }

      is State.Error -> {
        // Removing the scroll listener here stops later scrolling from fading the count label back
        // in over the error view.
        hideCountLabel()
        findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener {
          send(
            AppEvent.LoadDevelopersProjectAdds(
              project.idProject,
              activity.imageDimensions
            )
          )
        }
        findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
        findViewById<RecyclerListView>(R.id.developers_project_adds).show(
          listOf(
            showSmallErrorState(state.value,
              event = AppEvent.LoadDevelopersProjectAdds(
                project.idProject,
                activity.imageDimensions
              )
            )
          )
        )
        // The snackbar is anchored to the activity's coordinator layout and shows the message
        // resolved from the error.
        activity.findViewById<CoordinatorLayout>(R.id.developers_projects_adds_layout).showInfoSnackBar(
          context.handleAndResolveError(state.value)
        )
      }

      is State.Loading -> {
        // Show the loading placeholder only over an empty list or an error state
        val isFirstItemEmptyAdvert =
          findViewById<RecyclerListView>(R.id.developers_project_adds).adapter?.itemCount == 0 ||
            findViewById<RecyclerListView>(R.id.developers_project_adds).getChildAt(0)?.tag == ERROR_TAG
        // If adverts are already shown, the list stays as it is while reloading, which avoids a
        // flash to the placeholder.
        if (isFirstItemEmptyAdvert) {
          findViewById<RecyclerListView>(R.id.developers_project_adds).show(loadingAdvertItem())
          hideCountLabel()
        }
      }
    }
  }
}

private fun View.setupCountLabel(advertisements: Countable) {
  // Clearing first matters because this runs on every Value render; without it, listeners would
  // pile up and each would update the label.
  findViewById<RecyclerListView>(R.id.developers_project_adds).clearOnScrollListeners()
  findViewById<RecyclerListView>(R.id.developers_project_adds).addOnScrollListener(object : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
      super.onScrolled(recyclerView, dx, dy)
      findViewById<TextView>(R.id.results_textview_count).text = countLabelText(advertisements, recyclerView)
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
      super.onScrollStateChanged(recyclerView, newState)

      // Branch order decides visibility. With no results the label always fades out. At the top of
      // the list it stays visible. Stopping anywhere else hides it, and active scrolling shows it.
      when {
        advertisements.count <= 0 -> findViewById<TextView>(R.id.results_textview_count).fadeOut()
        (recyclerView.layoutManager as? LinearLayoutManager)?.findFirstCompletelyVisibleItemPosition() == 0 -> findViewById<TextView>(R.id.results_textview_count).fadeIn()
        newState == RecyclerView.SCROLL_STATE_IDLE -> findViewById<TextView>(R.id.results_textview_count).fadeOut()
        else -> findViewById<TextView>(R.id.results_textview_count).fadeIn()
      }
    }
  })

  // The text is set immediately so the label is correct before the first scroll event.
  findViewById<TextView>(R.id.results_textview_count).text =
    countLabelText(advertisements, findViewById<RecyclerListView>(R.id.developers_project_adds))
  // The label is shown only when the count is positive, matching the fade-out rule in the scroll
  // listener.
  findViewById<TextView>(R.id.results_textview_count).beVisibleIf(advertisements.count > 0)
}

private fun View.hideCountLabel() {
  findViewById<RecyclerListView>(R.id.developers_project_adds)?.clearOnScrollListeners()
  findViewById<TextView>(R.id.results_textview_count)?.beGone()
}

private fun emptyItem() = listOf(
  showAs(R.layout.adverts_empty) {
    findViewById<TextView>(R.id.discover_empty_message).text = ""
  }
)

private fun loadingAdvertItem() = listOf(
  showAs(R.layout.advert_item_empty) {
    // The shimmer-like loading effect is applied to the placeholder container while the first page
    // loads.
    findViewById<FrameLayout>(R.id.advert_empty_container).loadingEffect()
  }
)

/**
 * Binding this row drives paging. When no page load is running, it sends LoadMore, so scrolling to
 * the end of the list fetches the next page.
 */
private fun loadMoreAdds(projectId: DevelopersProjectId, adverts: AdvertisementsWrapper) =
  showAs(R.layout.advert_load_more) {
    loadingEffect()

    when (val loadingMore = adverts.loadingMore) {
      is Update.NotRunning -> {
        send(
          AppEvent.LoadMoreDevelopersProjectAdds(
            projectId,
            activity.imageDimensions
          )
        )
      }

      is Update.Error -> {
        val layout = activity.findViewById<CoordinatorLayout>(R.id.developers_projects_adds_layout)
        // When the error carries no value, the binder returns early and no snackbar is shown.
        val message = context.handleAndResolveError(loadingMore.value ?: return@showAs)
        val retry = string(R.string.retry)
        // Only show the snackbar while the screen is in the foreground
        if (layout.activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
          // LENGTH_INDEFINITE keeps the snackbar up until it is dismissed, and its retry action
          // resends the same load-more event.
          Snackbar.make(layout, message, Snackbar.LENGTH_INDEFINITE).apply {
            setAction(retry) {
              send(
                AppEvent.LoadMoreDevelopersProjectAdds(
                  projectId,
                  activity.imageDimensions
                )
              )
            }
            show()
          }
        }
      }
      else -> {}
    }
  }

/**
 * Serializes the project to JSON under its class name, which is the form developersProjectAdds
 * decodes from the intent.
 */
fun View.startDevelopersProjectAddsActivity(project: DevelopersProject) =
        activity.startActivity(
                Intent(context, DevelopersProjectAddsActivity::class.java).apply {
                  putExtra(
                          DevelopersProject::class.java.name,
                          gson.toJson(project, DevelopersProject::class.java)
                  )
                }
        )
