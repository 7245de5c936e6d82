package online.telderia.floravivo

// Body of the result lambda in FloraViewModel.checkModelNews.
internal class FloraViewModelCheckModelNewsResult(
    private val model: FloraViewModel,
) {
    /**
     * force = true marks this as a user-requested refresh.
     */
    suspend operator fun invoke() = model.modelNews.refresh(force = true)
}
