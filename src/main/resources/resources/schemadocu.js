/* Schema documentation page: upload schema files, document them in a workbook; the link comes as a message */

async function showUploads() {
    const list = JSON.parse(await call('GET', '/SchemaUpload'));
    document.getElementById('uploads').replaceChildren(table(list.files.map(f => [f]), ['uploaded schema']));
}

async function showLog() {
    document.getElementById('log').textContent = await call('GET', '/SchemaDocu');
}

ready.then(async () => {
    const select = document.getElementById('template');
    Object.keys(JSON.parse(await call('OPTIONS', '/SchemaDocu'))).forEach(t => select.appendChild(el('option', t)));
    document.getElementById('upload').onclick = async () => {
        for (const f of document.getElementById('file').files) {
            await fetch('/SchemaUpload?qqfile=' + encodeURIComponent(f.name),
                { method: 'POST', headers: { 'Content-Type': 'application/octet-stream' }, body: f });
        }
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
