/* dropzone.directive.js - files dropped onto the folder list of the drive client are uploaded into the open folder. */
var drive = window.drive = window.drive || {};

drive.onStart(function () {
    var zone = document.getElementById('drive-list');
    var depth = 0;

    function hasFiles(e) {
        return e.dataTransfer && Array.prototype.indexOf.call(e.dataTransfer.types || [], 'Files') >= 0;
    }

    function canUpload() {
        var folder = drive.model.folder;
        return !!(folder && folder.capabilities && folder.capabilities.canAddChildren && !drive.model.error);
    }

    zone.addEventListener('dragenter', function (e) {
        if (hasFiles(e)) {
            depth++;
            zone.classList.toggle('drive-drop', canUpload());
        }
    });
    zone.addEventListener('dragleave', function (e) {
        if (hasFiles(e) && --depth <= 0) {
            depth = 0;
            zone.classList.remove('drive-drop');
        }
    });
    zone.addEventListener('dragover', function (e) {
        if (hasFiles(e)) {
            e.preventDefault();
            e.dataTransfer.dropEffect = canUpload() ? 'copy' : 'none';
        }
    });
    zone.addEventListener('drop', function (e) {
        if (!hasFiles(e)) {
            return;
        }
        e.preventDefault();
        depth = 0;
        zone.classList.remove('drive-drop');
        if (canUpload()) {
            drive.uploadFiles(e.dataTransfer.files);
        } else {
            drive.showError('You cannot add files to this folder.');
        }
    });
});
