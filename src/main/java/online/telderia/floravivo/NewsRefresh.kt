/*
 * Asks the view model's news source to refresh its brain news offers.
 */
package online.telderia.floravivo

internal class NewsRefresh(private val model: FloraViewModel) {

    suspend fun refresh(): Result<List<BrainNews.Offer>> = model.modelNews.refresh()
}
