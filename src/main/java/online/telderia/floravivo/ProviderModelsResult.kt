/*
 * Passes the direct brain's model lookup for one provider straight through as a Result.
 */
package online.telderia.floravivo

import online.telderia.floravivo.byok.CloudProvider
import online.telderia.floravivo.byok.ModelCatalog

internal fun FloraViewModel.providerModelsResult(provider: CloudProvider): Result<List<ModelCatalog.Model>> =
    directBrain.providerModels(provider)
