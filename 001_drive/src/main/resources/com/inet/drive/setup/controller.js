/* Drive repository migration: the client part of the setup step "DriveRepositoryMigration" (DriveRepositoryMigrationStep)
 * for the host's setup wizard (in setupWizardCore.js). The step has nothing to choose: its configuration
 * (RepositoryMigrationStepConfig) names the repository that is copied into the drive, and the step shows it. The wizard
 * finds the step's part in window.setupWizard.steps by the step key: render(element, config) fills the step's area,
 * read(element) gives the configuration back. */
(function() {
    'use strict';
    var wizard = window.setupWizard = window.setupWizard || {};
    wizard.steps = wizard.steps || {};

    wizard.steps.DriveRepositoryMigration = {
        render: function( element, config ) {
            element.textContent = '';
            element.driveMigrationConfig = config || { repository: '' };
            var text = element.appendChild( document.createElement( 'p' ) );
            text.textContent = 'The folders, home folders and permissions of this repository are copied into the drive; the repository is '
                + 'switched off afterwards. This cannot be undone.';
            var repository = element.appendChild( document.createElement( 'p' ) );
            repository.appendChild( document.createElement( 'strong' ) ).textContent = 'Repository: ';
            repository.appendChild( document.createTextNode( element.driveMigrationConfig.repository || '-' ) );
        },

        read: function( element ) {
            return element.driveMigrationConfig;
        }
    };
})();
