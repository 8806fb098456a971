/* Exchange page: upload exported objects and import them, the exchange log */

async function showUploads() {
    const list = JSON.parse(await call('GET', '/ImportUpload'));
    document.getElementById('uploads').replaceChildren(table(list.files.map(f => [f]), ['uploaded file']));
}

async function showLog() {
    document.getElementById('log').textContent = await call('GET', '/SyncClient');
}

async function upload() {
    for (const f of document.getElementById('file').files) {
        await fetch('/ImportUpload?qqfile=' + encodeURIComponent(f.name),
            { method: 'POST', headers: { 'Content-Type': 'application/octet-stream' }, body: f });
    }
    showUploads();
}

ready.then(() => {
    document.getElementById('upload').onclick = upload;
    document.getElementById('clear').onclick = async () => { await call('DELETE', '/ImportUpload'); showUploads(); };
    document.getElementById('import').onclick = async () => {
        alert(await call('GET', '/Import'));
        setTimeout(() => { showUploads(); showLog(); showMessages(); }, 1500);
    };
    document.getElementById('showLog').onclick = showLog;
    document.getElementById('clearLog').onclick = async () => { await call('DELETE', '/SyncClient'); showLog(); };
    showUploads();
    showLog();
});
