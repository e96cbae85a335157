package com.inet.drive.setup;

import com.inet.annotations.JsonData;
import com.inet.setupwizard.api.StepConfiguration;

/**
 * Configuration for the drive repository migration.
 */
@JsonData
public class RepositoryMigrationStepConfig extends StepConfiguration
{
    /**
     * Empty by default. The setter and constructor accept null, which hashCode handles.
     */
    private String repository = "";

    /**
     * Default constructor, empty configuration.
     */
    public RepositoryMigrationStepConfig()
    {
    }

    /**
     * Constructor with given repository.
     * 
     * @param repository the source of the repository
     */
    public RepositoryMigrationStepConfig( String repository )
    {
        this.repository = repository;
    }

    /**
     * @return the source of the selected repository.
     */
    public String getRepository()
    {
        return repository;
    }

    /**
     * Set the configured repository source.
     * 
     * @param repository the new source
     */
    public void setRepository( String repository )
    {
        this.repository = repository;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // A null repository hashes as 31 * 1 + 0 = 31. Otherwise the result is 31 plus the
        // string's hash.
        result = prime * result + ((repository == null) ? 0 : repository.hashCode());
        return result;
    }
}
