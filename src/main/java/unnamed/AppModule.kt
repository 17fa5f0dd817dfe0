/*
 * Tells Hilt to build ReportDatabase once, from the application context, and to inject that same
 * instance wherever it is requested.
 */
package unnamed

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/** Hands the one ReportDatabase of the app to the screens and the service. */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    @Provides
    @Singleton
    fun reportDatabase(@ApplicationContext context: Context) = ReportDatabase(context)
}
