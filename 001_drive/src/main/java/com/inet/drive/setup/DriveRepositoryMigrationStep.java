/*
 * Setup step that migrates the repository currently set in RepositoryManager and then clears it.
 * hasPendingTasks reports work only while a current source exists and RepositoryMigration says it
 * applies. execute first waits for the user manager and then runs migrateRepository.
 * updateConfiguration copies the decoded URI of the current source into the step configuration so
 * it can be shown. Migration failures are logged and reported as step warnings instead of being
 * thrown.
 */
package com.inet.drive.setup;

import com.inet.annotations.InternalApi;
import com.inet.drive.DrivePlugin;
import com.inet.drive.setup.repository.RepositoryManager;
import com.inet.drive.setup.repository.RepositorySource;
import com.inet.error.ServiceUnavailableException;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.basicsteps.BasicStepPriorities;
import com.inet.setupwizard.basicsteps.UserManagerWait;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

/**
 * The setup step that migrates the currently active drive repository.
 */
@InternalApi
public class DriveRepositoryMigrationStep extends SetupStep<RepositoryMigrationStepConfig>
{

    /**
     * The key of this step.
     */
    public static final StepKey KEY = new StepKey( "DriveRepositoryMigration" );

    @Override
    public StepKey stepKey()
    {
        return KEY;
    }

    @Override
    public String getStepDisplayName()
    {
        return DrivePlugin.MSG.getMsg( "repositoryMigration.displayname" );
    }

    @Override
    public boolean hasPendingTasks()
    {
        // With no current source there is nothing to migrate, which is also the state that
        // migrateRepository leaves after a successful run.
        RepositorySource source = RepositoryManager.getInstance().getCurrent();
        if( source != null )
        {
            try
            {
                return RepositoryMigration.isApplicable( source );
            }
            catch( ServiceUnavailableException e )
            {
                SetupLogger.LOGGER.info( e );
                return false;
            }
        }
        SetupLogger.LOGGER.debug( "No active repository to check." );
        return false;
    }

    @Override
    public void execute( RepositoryMigrationStepConfig settings, Map<String, String> additionalData )
        throws StepExecutionException
    {
        // The migration only starts once the user manager wait returns, because it is called
        // before migrateRepository.
        UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );
        migrateRepository();
    }

    /**
     * Package-private so it can be run without the user manager wait in execute; any exception is
     * caught here and never reaches the caller.
     */
    void migrateRepository()
    {
        try
        {
            RepositoryManager manager = RepositoryManager.getInstance();
            RepositorySource source = manager.getCurrent();
            if( source != null )
            {
                if( SetupLogger.LOGGER.isDebug() )
                {
                    SetupLogger.LOGGER.debug( "Migrate Repository :" + source.getUri().toString() );
                }
                RepositoryMigration migration = new RepositoryMigration( source, getStepExecutionProgressListener() );
                migration.migrateRepository();
                // All sources are deactivated and the current one set to null only after
                // migrateRepository returns; if it throws, the source stays current and the step
                // can be offered again.
                manager.deactivateAll();
                manager.setCurrent( (RepositorySource)null );
            }
        }
        catch( Exception e )
        {
            // Errors are logged and added to the step warnings with the exception message, so
            // execute returns normally and does not throw StepExecutionException for migration
            // failures.
            SetupLogger.LOGGER.error( e );
            StepExecutionWarnings.get().error( () -> DrivePlugin.MSG_SERVER.getMsg( "repositoryMigration.migration.error",
                                                                                    e.getMessage() ) );
        }
    }

    @Override
    public SetupStepPriority getPriority()
    {
        return BasicStepPriorities.DRIVE_REPO_MIGRATION;
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( RepositoryMigrationStepConfig config )
    {
        return () -> DrivePlugin.MSG.getMsg( "repositoryMigration.executionMessage" );
    }

    @Override
    public boolean willPerformIrreversibleMigration( RepositoryMigrationStepConfig settings )
    {
        // The step declares its migration as irreversible and as not needing a server restart
        // afterwards.
        return true;
    }

    @Override
    public boolean doesRequireToRestartServerAfterExecution( RepositoryMigrationStepConfig settings )
    {
        return false;
    }

    @Override
    public RepositoryMigrationStepConfig updateConfiguration( StepConfigurationStorage storage,
                                                              StepsRepository repository,
                                                              RepositoryMigrationStepConfig settings,
                                                              StepKey changedStep )
    {
        // A null configuration is replaced by a new one, so callers always get a non-null result.
        if( settings == null )
        {
            settings = new RepositoryMigrationStepConfig();
        }
        RepositorySource repositorySource = RepositoryManager.getInstance().getCurrent();
        if( repositorySource != null )
        {
            String repoStr = repositorySource.getUri().toString();
            try
            {
                // The URI string is percent-decoded for display, so "%20" becomes a space. UTF-8
                // must be supported by every Java platform, so the catch keeps the raw string only
                // in theory.
                repoStr = URLDecoder.decode( repoStr, "UTF-8" );
            }
            catch( UnsupportedEncodingException ignore )
            {
                // ignore
            }
            settings.setRepository( repoStr );
        }
        return settings;
    }
}
