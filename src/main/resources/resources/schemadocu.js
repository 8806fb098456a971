/* Schema documentation page: upload schema files, document them in a workbook; the link comes as a message */

function showUploads() {
    return showUploaded('/SchemaUpload', 'uploads', 'uploaded schema');
}

async function showLog() {
    document.getElementById('log').textContent = await call('GET', '/SchemaDocu');
}

ready.then(async () => {
    const select = document.getElementById('template');
    fillSelect(select, JSON.parse(await call('OPTIONS', '/SchemaDocu')));
    document.getElementById('upload').onclick = async () => {
        await uploadFiles('/SchemaUpload', document.getElementById('file'));
        showUploads();
    };
    document.getElementById('clear').onclick = async () => { await call('DELETE', '/SchemaUpload'); showUploads(); };
    document.getElementById('start').onclick = async () => {
        await fetch('/SchemaDocu', { method: 'PUT', headers: { 'Content-Type': 'text/plain' }, body: select.value });
        setTimeout(() => { showLog(); showMessages(); }, 3000);
    };
    document.getElementById('showLog').onclick = showLog;
    document.getElementById('clearLog').onclick = async () => { await call('DELETE', '/SchemaDocu'); showLog(); };
    showUploads();
    showLog();
});
