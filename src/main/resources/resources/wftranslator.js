/* Workflow translator page: export workflow labels, upload translated workbooks, import them */

function fill(select, list) {
    select.replaceChildren(...Object.entries(list).map(([value, name]) => {
        const o = el('option', name);
        o.value = value;
        return o;
    }));
}

async function showUploads() {
    const list = JSON.parse(await call('GET', '/WFTranslateUpload'));
    document.getElementById('uploads').replaceChildren(table(list.files.map(f => [f]), ['uploaded workbook']));
}

async function showLog() {
    document.getElementById('log').textContent = await call('GET', '/WFTranslate');
}

async function run(body) {
    await call('PUT', '/WFTranslate', body);
    setTimeout(() => { showLog(); showMessages(); }, 1500);
}

ready.then(async () => {
    fill(document.getElementById('conn'), JSON.parse(await call('GET', '/getList/11')));
    fill(document.getElementById('template'), JSON.parse(await call('OPTIONS', '/WFTranslate')));
    document.getElementById('export').onclick = () => run({ operation: 'export', edir: document.getElementById('conn').value,
        langs: document.getElementById('langs').value, template: document.getElementById('template').value });
    document.getElementById('import').onclick = () => run({ operation: 'import', edir: document.getElementById('conn').value });
    document.getElementById('upload').onclick = async () => {
        for (const f of document.getElementById('file').files) {
            await fetch('/WFTranslateUpload?qqfile=' + encodeURIComponent(f.name),
                { method: 'POST', headers: { 'Content-Type': 'application/octet-stream' }, body: f });
        }
        showUploads();
    };
    document.getElementById('clear').onclick = async () => { await call('DELETE', '/WFTranslateUpload'); showUploads(); };
    document.getElementById('showLog').onclick = showLog;
    document.getElementById('clearLog').onclick = async () => { await call('DELETE', '/WFTranslate'); showLog(); };
    showUploads();
    showLog();
});
